/*
 * Login reply that Jackson splits into a status message and nested Operator, Server and
 * Authorization objects, each bound under its own JSON key. Its Authorization is the type that
 * Operator.setTokenInfo accepts.
 */
package com.rensavo.wurrd.databinding;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class LoginResponse {

    @JsonProperty("message")private String m_message;
    @JsonProperty("operator") private Operator m_operator;
    @JsonProperty("server") private Server m_server;
    @JsonProperty("authorization") private Authorization m_authorization;

    public LoginResponse() {
        System.out.println("Default LoginResponse constructor");
    }

    public String getMessage() {
        return m_message;
    }

    public Server getServer() { return m_server; }

    public Operator getOperator() {
        return m_operator;
    }

    /**
     * Null when the reply had no authorization key.
     */
    public Authorization getAuthorization() { return m_authorization; }

}
