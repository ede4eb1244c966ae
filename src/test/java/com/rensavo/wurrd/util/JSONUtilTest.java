package com.rensavo.wurrd.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.rensavo.wurrd.databinding.LoginResponse;
import com.rensavo.wurrd.databinding.Operator;
import com.rensavo.wurrd.databinding.VRIActiveThread;
import com.rensavo.wurrd.databinding.VisitorRevisionInfo;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JSONUtilTest {

    @Test
    public void loginResponseBindsNestedAuthorizationWithEpochSecondDates() throws Exception {
        LoginResponse response = JSONUtil.parseLoginResponse(new JSONObject(
                "{'message':'Success','operator':{'username':'jane','operatorid':7,'avatarurl':'/a.png'},"
                + "'server':{'name':'S','interfaceversion':'1.0.5','installationid':'inst'},"
                + "'authorization':{'accesstoken':'AT','accessexpire':1700003600,'accesscreated':1700000000,"
                + "'refreshtoken':'RT','refreshexpire':'1700086400','refreshcreated':1700000000}}"));
        Operator theOperator = response.getOperator();
        theOperator.setTokenInfo(response.getAuthorization());
        com.rensavo.wurrd.persistence.Operator operatorData = theOperator.createNewOperatorDAOFromSelf();

        assertEquals("AT", operatorData.getAccessToken());
        assertEquals(1700003600000L, operatorData.getAccessExpire().getTime());
        assertEquals("RT", operatorData.getRefreshToken());
        assertEquals(1700086400000L, operatorData.getRefreshExpire().getTime());
        assertEquals(Long.valueOf(7), operatorData.getOperatorSID());
        assertEquals("inst", response.getServer().createNewServerDAOFromSelf().getInstallationId());
    }

    @Test
    public void mapToJSONKeepsNullsAndWritesBeans() throws Exception {
        VisitorRevisionInfo revisionInfo = new VisitorRevisionInfo();
        revisionInfo.getActivethreads().add(new VRIActiveThread(3L, 4, 9L, null));
        Map<String, Object> params = new HashMap<>();
        params.put("nextstatuschangetime", null);
        params.put("visitorsrevisioninfo", revisionInfo);

        JSONObject json = JSONUtil.mapToJSON(params);

        assertTrue(json.isNull("nextstatuschangetime") && json.has("nextstatuschangetime"));
        JSONObject thread = json.getJSONObject("visitorsrevisioninfo").getJSONArray("activethreads").getJSONObject(0);
        assertEquals(3, thread.getLong("threadid"));
        assertEquals(9, thread.getLong("lastid"));
    }

    @Test
    public void versionsCompareByNumberAndRejectUnreadableText() {
        assertTrue(new Version("1.0.10").compareTo(new Version("1.0.5")) > 0);
        assertTrue(new Version("1.0.4").compareTo(new Version("1.0.5")) < 0);
        assertEquals(0, new Version("1.0").compareTo(new Version("1.0.0")));
        for (String text : new String[] {"", "1.x", "1..0"}) {
            try {
                new Version(text);
                fail(text);
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
