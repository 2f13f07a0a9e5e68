/*
 * Finds Roku devices on the local network with SSDP and merges them with devices saved in the
 * local database. updateDevices sends one M-SEARCH, collects replies until a receive times out,
 * parses a uuid and location from each, and fetches a display name from that location. Saved names
 * override fetched ones for the same uuid, saved uuid-less entries are appended, and the sorted
 * result replaces app.devices. Every step is blocking network or database I/O on the calling
 * thread.
 */
package com.zallezo.clixa;

import android.preference.PreferenceManager;
import android.util.Log;

import com.zallezo.clixa.db.DeviceDao;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class RokuFinder {
    /**
     * Falls back to "Roku - <uuid>" when the request fails or the reply has no friendlyName
     * element.
     */
    private String fetchFriendlyName(String location, String uuid) {
        String friendlyName = "Roku - " + uuid;
        try {
            URL url = new URL(location);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuilder sb = new StringBuilder();
            try {
                while (true) {
                    String line = rd.readLine();
                    if (line == null) {
                        break;
                    }
                    sb.append(line);
                }
            } finally {
                rd.close();
            }
            String response = sb.toString();
            int nameStart = response.indexOf("<friendlyName>");
            // 14 is the length of "<friendlyName>", so the name runs from the end of the opening
            // tag to the closing tag; a missing closing tag throws and keeps the fallback.
            if (nameStart > 0) {
                nameStart += 14;
                friendlyName = response.substring(nameStart, response.indexOf("</friendlyName>", nameStart)).trim();
            }
        } catch (Exception e) {
            Log.e("QR_ALEXA", "getFriendlyName", e);
        }
        return friendlyName;
    }

    private List<RokuDevice> discoverDevices(String ssdpHost) {
        List<RokuDevice> discoveredDevices = new ArrayList<>();
        DatagramSocket ds = null;
        try {
            ds = new DatagramSocket();
            // Each receive waits at most 2 s, and the first wait with no reply ends collection, so
            // discovery always takes at least 2 s.
            ds.setSoTimeout(2000);
            // Replies longer than 1024 bytes are cut off at that size.
            byte[] discoveryResponse = new byte[1024];
            String searchStr = "M-SEARCH * HTTP/1.1\nHost: 239.255.255.250:1900\nMan: \"ssdp:discover\"\nST: roku:ecp\n";
            // Sent once to SSDP_HOST, the multicast group by default, on SSDP port 1900.
            DatagramPacket dp = new DatagramPacket(searchStr.getBytes(), searchStr.getBytes().length, InetAddress.getByName(ssdpHost), 1900);
            ds.send(dp);
            boolean keepRetrying = true;

            while (keepRetrying) {
                DatagramPacket discoveryPacket = new DatagramPacket(discoveryResponse, discoveryResponse.length);
                try {
                    ds.receive(discoveryPacket);
                    parseSsdpResponse(discoveredDevices, new String(discoveryPacket.getData()));
                } catch (IOException e) {
                    keepRetrying = false;
                }
            }
        } catch (Exception e) {
            Log.e("QR_ALEXA", "RokuFinder.findRokus Error: ", e);
        } finally {
            if (ds != null) {
                ds.close();
            }
        }
        return discoveredDevices;
    }

    /**
     * Header markers are searched in a lowercased copy, while values are cut from the original so
     * their case survives. Each value runs to the next carriage return (char 13); a missing one
     * throws, which ends discovery with the devices collected so far. Replies lacking either the
     * uuid marker or a location are ignored.
     */
    private void parseSsdpResponse(List<RokuDevice> discoveredDevices, String response) {
        if (response != null && response.length() > 0) {
            String title;
            String uuidString = null;
            String locString = null;
            String responseLower = response.toLowerCase(Locale.US);
            int uuidIndex = responseLower.indexOf("uuid:roku:ecp:");
            if (uuidIndex > 0) {
                // 14 is the length of "uuid:roku:ecp:", e.g. "uuid:roku:ecp:ABC\r" yields "ABC".
                uuidIndex += 14;
                uuidString = response.substring(uuidIndex, response.indexOf(13, uuidIndex)).trim();
            }
            int locIndex = responseLower.indexOf("location:");
            if (locIndex > 0) {
                locIndex += 9;
                locString = response.substring(locIndex, response.indexOf(13, locIndex)).trim();
            }
            if (!(uuidString == null || locString == null)) {
                // The name is fetched synchronously, so each reply adds an HTTP round trip before
                // the next receive.
                title = fetchFriendlyName(locString, uuidString);
                discoveredDevices.add(new RokuDevice(uuidString, locString, title));
            }
        }
    }

    public void updateDevices(App app) {
        try {
            List<RokuDevice> devices = discoverDevices(PreferenceManager.getDefaultSharedPreferences(app).getString("SSDP_HOST", "239.255.255.250"));
            List<RokuDevice> rokuDevices = new ArrayList<>();
            DeviceDao dao = new DeviceDao(app);
            try {
                dao.open();
                rokuDevices = dao.getAllDevices();
            } catch (Exception e) {
                Log.e("QR_ALEXA", "RokuFinder.addRokus.db", e);
            } finally {
                dao.close();
            }
            // Matches by uuid through RokuDevice.equals; a saved non-null name replaces the
            // fetched one.
            for (RokuDevice rd1 : devices) {
                for (RokuDevice rd2 : rokuDevices) {
                    if (rd1.equals(rd2) && rd2.getName() != null) {
                        rd1.setName(rd2.getName());
                    }
                }
            }
            // Saved devices without a uuid cannot match a discovery reply, so they are appended as
            // they are.
            for (RokuDevice rd : rokuDevices) {
                if (rd.getUuid() == null) {
                    devices.add(rd);
                }
            }
            // Sorts by name; a null name against a non-null one throws, and the catch then leaves
            // app.devices unchanged.
            Collections.sort(devices);
            // Cleared and refilled only after every step above succeeded, so any failure keeps the
            // previous list.
            app.devices.clear();
            app.devices.addAll(devices);
        } catch (Exception e) {
            Log.e("QR_ALEXA", "RokuFinder.addRokus Error: ", e);
        }
    }
}
