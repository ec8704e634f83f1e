/*
 * Runs each API_Request call against the server of the StandIn rule and checks, in call order,
 * which code and errcode reach its handler. It then checks that, with the server stopped, every
 * call reports an error under its own code instead.
 */
package com.elnetro.vectonepassportscanner;

import com.elnetro.vectonepassportscanner.model.VerificationDetails;
import com.ralnevio.documentreader.api.CoreTestSupport;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class API_RequestTest {
    @Rule
    public StandIn standIn = new StandIn();

    /** What reached a handler: "code errcode" per answer, "code error" per error. */
    private final List<String> received = new ArrayList<>();

    private API_Response handler() {
        return new API_Response() {
            @Override
            public void HandleResponse(int num, JSONObject objects) {
                // An answer without errcode is recorded with -1, which matches none of the
                // expected values.
                received.add(num + " " + objects.optInt("errcode", -1));
            }

            @Override
            public void ErrorResponse(int num, String error) {
                received.add(num + " error");
            }
        };
    }

    /** Each call with the code it passes and the stand-in's errcode for it. */
    private Map<Consumer<API_Response>, String> calls() {
        VerificationDetails details = new VerificationDetails();
        details.setValidationType(3);
        details.setmSearchValue("9012");
        details.setnPukCode("11223344");
        API_Request r = API_Request.instance();
        // LinkedHashMap keeps insertion order, so values() lines up with the order in which runAll
        // makes the calls. Each key is a separate lambda, so repeated values such as "8 0" do not
        // collapse.
        Map<Consumer<API_Response>, String> calls = new LinkedHashMap<>();
        calls.put(h -> r.Send_All_Id_Details("8932001000000001234", "12/08/1974", "15/04/2030", "Anna", "", "", "",
                "Eriksson", "passport", "anna@example.com", "32465000001", h), "2 0");
        calls.put(h -> r.Check_Sim_is_in_active("32465000002", h), "3 0");
        calls.put(h -> r.Getmrzdetails("5001", "", h), "12 1"); // no MRZ in an empty image
        calls.put(h -> r.Check_is_id_is_valid("RV7654321", h), "3 2"); // a revoked document
        calls.put(h -> r.Get_Mrz_Values_From_Server("", h), "3 1");
        calls.put(h -> r.Check_image_saving_as_png("aGVsbG8=", h), "12 0");
        calls.put(h -> r.Send_Login_Details("R1001", "pass1001", h), "1 0");
        calls.put(h -> r.Send_PortIn_Details("32465111111", "32470123456", "8932001000000009012", h), "7 0");
        calls.put(h -> r.Send_otp_to_customers("32465111111", h), "8 0");
        calls.put(h -> r.verification(details, "en", h), "8 0");
        calls.put(h -> r.validateSimDetails("32465999999", h), "8 1"); // an unknown number
        return calls;
    }

    private List<String> runAll() {
        for (Consumer<API_Response> call : calls().keySet()) {
            // Calls run one at a time, each waiting until its handler has added an entry. This
            // keeps the order of received equal to the order of the calls, however the answers are
            // delivered.
            int before = received.size();
            call.accept(handler());
            CoreTestSupport.waitFor(() -> received.size() > before);
        }
        return received;
    }

    @Test
    public void eachCallHandsTheServersAnswerToItsHandler() throws Exception {
        // calls() is built twice, once for the expected values and once inside runAll, and both
        // builds give the same order.
        assertEquals(new ArrayList<>(calls().values()), runAll());
    }

    @Test
    public void anUnreachableServerGivesEachHandlerTheError() throws Exception {
        // The server is stopped before any call, so no request can reach it.
        standIn.server.stop();
        List<String> expected = new ArrayList<>();
        // The expected code is the part before the space, so "2 0" becomes "2 error".
        calls().values().forEach(v -> expected.add(v.split(" ")[0] + " error"));
        assertEquals(expected, runAll());
    }
}
