/*
 * Binds one canned reply (id, locale, group, title, text) from JSON and reconciles a list of them
 * against an operator's stored persistence.CannedResponse rows. syncUpdatedResponses matches each
 * incoming entry to a stored row by server id. Matched rows are updated in place through
 * updateCannedResponseDAO, unmatched entries become new rows through
 * createCannedResponseDAOFromSelf, and stored rows that no entry matched are deleted. The
 * operator's own canned-response list is edited alongside the database so the two stay in step.
 */
package com.rensavo.wurrd.databinding;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.rensavo.wurrd.persistence.CannedResponseDao;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CannedResponse {

    @JsonProperty private Long id;
    @JsonProperty private String locale;
    @JsonProperty private Long groupid;
    @JsonProperty private String title;
    @JsonProperty private String response;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public Long getGroupid() {
        return groupid;
    }

    public void setGroupid(Long groupid) {
        this.groupid = groupid;
    }

    public String getTitle() {
        // Null is replaced by an empty string and stored, so the comparison in
        // updateCannedResponseDAO never calls equals on null; getResponse does the same.
        if (title == null) {
            title = "";
        }
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getResponse() {
        if (response == null) {
            response = "";
        }
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    public com.rensavo.wurrd.persistence.CannedResponse createCannedResponseDAOFromSelf() {
        // The first argument is null and the last is 0; the binding's id goes into the slot that
        // syncUpdatedResponses later compares with getResponseSID().
        return new com.rensavo.wurrd.persistence.CannedResponse(null, getId(), getLocale(), getGroupid(), getTitle(), getResponse(), 0l);
    }

    /**
     * Only title and response text are compared and copied, and id, locale and group stay as
     * stored; true means at least one of the two was written.
     */
    public boolean updateCannedResponseDAO(com.rensavo.wurrd.persistence.CannedResponse cannedResponseData) {
        boolean changed = false;

        if (!getTitle().equals(cannedResponseData.getTitle())) {
            cannedResponseData.setTitle(title);
            changed = true;
        }

        if (!getResponse().equals(cannedResponseData.getResponse())) {
            cannedResponseData.setResponse(response);
            changed = true;
        }

        return changed;
    }

    public static boolean syncUpdatedResponses(List<CannedResponse> cannedResponses, com.rensavo.wurrd.persistence.Operator operatorData, CannedResponseDao cannedResponseDao) {
        boolean changed = false;

        List<com.rensavo.wurrd.persistence.CannedResponse> cannedResponsesDB = operatorData.getCannedResponses();

        // Working copy: entries left over after matching are deleted
        List<com.rensavo.wurrd.persistence.CannedResponse> tempCannedResponsesDB = new ArrayList<com.rensavo.wurrd.persistence.CannedResponse>();
        tempCannedResponsesDB.addAll(cannedResponsesDB);

        boolean foundInDB;

        for (CannedResponse response : cannedResponses) {

            Long responseSId = response.getId();

            foundInDB = false;

            for (com.rensavo.wurrd.persistence.CannedResponse responseDB : tempCannedResponsesDB) {

                // The first stored row whose server id equals the incoming id is taken as the
                // match.
                if (responseSId.equals(responseDB.getResponseSID())) {

                    foundInDB = true;

                    if (response.updateCannedResponseDAO(responseDB)) {
                        responseDB.update();
                        changed = true;
                    }

                    // Dropping the matched row from the working copy keeps it from being deleted
                    // below and stops a later entry with the same id from matching it again; the
                    // break follows at once, so the loop never resumes over the edited list.
                    tempCannedResponsesDB.remove(responseDB);

                    break;
                }
            }

            if (!foundInDB) {
                com.rensavo.wurrd.persistence.CannedResponse newCannedResponseData = response.createCannedResponseDAOFromSelf();
                newCannedResponseData.setOperator(operatorData);
                cannedResponseDao.insert(newCannedResponseData);
                // Added to the operator's list as well, so that list reflects the insert without a
                // reload.
                cannedResponsesDB.add(newCannedResponseData);
                changed = true;
            }
        }

        // Rows still here matched no incoming entry. Example: stored ids 1, 2, 3 and incoming 2, 4
        // update 2, insert 4, then delete 1 and 3.
        for (com.rensavo.wurrd.persistence.CannedResponse responseDB : tempCannedResponsesDB) {
            cannedResponsesDB.remove(responseDB);
            responseDB.delete();
            changed = true;
        }
        return changed;
    }
}
