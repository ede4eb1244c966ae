/*
 * Parses a dotted numeric version once into an int array and orders versions part by part.
 */
package com.rensavo.wurrd.util;

/**
 * A dotted version number such as "1.0.5". Missing trailing parts count as 0.
 */
public class Version implements Comparable<Version> {

    private int[] m_parts;

    public Version(String version) {
        // Only digits separated by single dots pass, so "1.", ".1" and "-1" are rejected before
        // splitting.
        if (!version.matches("\\d+(\\.\\d+)*")) {
            throw new IllegalArgumentException("Invalid version: " + version);
        }
        String[] parts = version.split("\\.");
        m_parts = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            m_parts[i] = Integer.parseInt(parts[i]);
        }
    }

    @Override
    public int compareTo(Version other) {
        // Padding the shorter array with zeros makes 1.0 equal to 1.0.0, and comparing numbers
        // rather than text puts 1.2 below 1.10.
        int length = Math.max(m_parts.length, other.m_parts.length);
        for (int i = 0; i < length; i++) {
            int mine = i < m_parts.length ? m_parts[i] : 0;
            int theirs = i < other.m_parts.length ? other.m_parts[i] : 0;
            if (mine != theirs) {
                return mine < theirs ? -1 : 1;
            }
        }
        return 0;
    }
}
