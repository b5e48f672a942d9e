package se.fensara.app;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: runs MainActivity with the stand-ins and does what the page would.
 * It reads bridge calls, one JSON per line, from the file named by -Dinput (a first visit when
 * none is given) and prints each answer, each pushed change and each activity that the phone does
 * not play. In a line, $PAIR and $INTERNET stand for the Link's SMS PAIR and SMS INTERNET replies,
 * $LINK for its name, $DEVICE for the selected device and $COMMAND for its newest internet command
 * that is not a query; {"sms": text} delivers an SMS from the Link, {"wait": ms} lets time pass and
 * {"background": ms} leaves the app for that long and comes back to it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void run() throws Exception {
        PhoneHost phone = new PhoneHost();
        phone.print(System.out::println);
        String input = System.getProperty("input", "");
        List<String> lines = input.isEmpty() ? List.of("{\"method\": \"ready\"}")
                : Files.readAllLines(Path.of(input));
        for (String line : lines) {
            if (line.isBlank() || line.startsWith("#")) continue;
            JSONObject device = new Store(phone.activity).read();
            JSONObject step = new JSONObject(line.replace("$PAIR", phone.link.pairReply())
                    .replace("$INTERNET", phone.link.state.internetReply())
                    .replace("$LINK", PhoneHost.LINK_NAME).replace("$DEVICE", device.getString("id"))
                    .replace("$COMMAND", command(device)));
            System.out.println("> " + step);
            if (step.has("sms")) phone.receiveSms(step.getString("sms"));
            else if (step.has("wait")) phone.run(step.getLong("wait"));
            else if (step.has("background")) {
                phone.controller.pause().stop();
                phone.run(step.getLong("background"));
                phone.controller.restart().resume();
                // The page's 10 s timer, which skips while the app is hidden, asks for the state again.
                phone.call("state", null);
            } else phone.call(step.getString("method"), step.optJSONObject("payload"));
        }
        phone.close();
    }

    /** The command that the page's commandStatus() follows. */
    private static String command(JSONObject device) throws Exception {
        JSONArray history = device.getJSONArray("history");
        for (int i = 0; i < history.length(); i++) {
            JSONObject entry = history.getJSONObject(i);
            if (entry.optString("transport").equals("internet") && !entry.getString("action").startsWith("query_")) {
                return entry.getString("id");
            }
        }
        return "";
    }
}
