/*
 * Stand-in for the config side of the TUP server, TUPConfigServer/getServerDomainConfig (register
 * it on a TupServerStub): it answers from a config file (remote-config.json beside this file) with
 * "${server}" read as this server's URL, and sends its version with the content only to a client
 * whose version is older.
 */
package com.teltatra.stub.tup;

import com.teltatra.basic.config.ConfigRequest;
import com.teltatra.basic.config.ConfigResponse;
import com.teltatra.tup.TUPDataPacket;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Iterator;

public class RemoteConfigHandler implements TupServerStub.Handler {
    public static final File CONFIG_FILE = new File("stubs/com/teltatra/stub/tup/remote-config.json");
    private final JSONObject config;

    public RemoteConfigHandler(File configFile, String serverUrl) throws IOException, org.json.JSONException {
        String text = new String(Files.readAllBytes(configFile.toPath()), StandardCharsets.UTF_8);
        config = new JSONObject(text.replace("${server}", serverUrl));
    }

    @Override
    public void handle(TUPDataPacket request, TUPDataPacket response) throws Exception {
        ConfigRequest asked = request.getByClass("req", new ConfigRequest());
        ConfigResponse answer = new ConfigResponse();
        answer.version = config.getString("version");
        if (asked.version == null || asked.version.isEmpty()
                || Integer.parseInt(asked.version) < Integer.parseInt(answer.version)) {
            answer.domainConfig = config.getJSONObject("domainConfig").toString();
            JSONObject switches = config.getJSONObject("switches");
            answer.extras = new HashMap<>();
            for (Iterator<String> keys = switches.keys(); keys.hasNext(); ) {
                String key = keys.next();
                answer.extras.put(key, switches.get(key).toString());
            }
        }
        response.put("rsp", answer);
    }
}
