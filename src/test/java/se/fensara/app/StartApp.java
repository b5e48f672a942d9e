package se.fensara.app;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: runs MainActivity with the stand-ins and does what the page would.
 * It reads bridge calls, one JSON per line, from the file named by -Dinput (a first visit when
 * none is given) and prints each answer and each pushed change. In a line, $PAIR and $INTERNET
 * stand for the Link's SMS PAIR and SMS INTERNET replies, $LINK for its name and $DEVICE for the
 * selected device; {"sms": text} delivers an SMS from the Link and {"wait": ms} lets time pass.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void run() throws Exception {
        PhoneHost phone = new PhoneHost();
        phone.print(message -> System.out.println("< " + message));
        String input = System.getProperty("input", "");
        List<String> lines = input.isEmpty() ? List.of("{\"method\": \"ready\"}")
                : Files.readAllLines(Path.of(input));
        for (String line : lines) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String device = new Store(phone.activity).read().getString("id");
            JSONObject step = new JSONObject(line.replace("$PAIR", phone.link.pairReply())
                    .replace("$INTERNET", phone.link.state.internetReply())
                    .replace("$LINK", PhoneHost.LINK_NAME).replace("$DEVICE", device));
            System.out.println("> " + step);
            if (step.has("sms")) phone.receiveSms(step.getString("sms"));
            else if (step.has("wait")) phone.run(step.getLong("wait"));
            else phone.call(step.getString("method"), step.optJSONObject("payload"));
        }
        phone.close();
    }
}
