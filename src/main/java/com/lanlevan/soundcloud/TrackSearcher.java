/*
 * Searches tracks by free text on the v1 tracks endpoint, a page at a time, and turns the JSON
 * array into Track objects. It applies the same filters as the chart code: non-streamable tracks
 * and titles blocked by GenreCharts.isBlocked are dropped. A 401 answer removes the current client
 * id from ClientKeys.clientIds. The method returns null when the request or parsing fails.
 */
package com.lanlevan.soundcloud;

import com.lanlevan.model.Track;
import com.util.StreamUtils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TrackSearcher {
    /**
     * Query text to raw response body; it is looked up before any request.
     */
    private static HashMap<String, String> searchCache = new HashMap<>();

    public static List<Track> search(String query, int page, int numResults) {
        HttpURLConnection con = null;
        // Pages are zero-based, so page 2 with 20 results per page gives offset 40.
        int offset = page * numResults;
        try {
            // The lookup uses only the query text, so page and numResults do not affect a hit.
            if (searchCache.containsKey(query)) {
                List<Track> tracks = parseTracks(searchCache.get(query));
                if (tracks != null) return tracks;
            }
            String clientId = ClientKeys.getClientId();
            // Only the query is URL-encoded. The server is asked for streamable tracks ordered by
            // hotness.
            URL url = new URL(ClientConfig.host("https://api.soundcloud.com") + "/tracks.json?client_id=" + clientId +
                    "&filter=streamable&order=hotness&q=" + URLEncoder.encode(query, "utf-8") + "&limit=" + numResults +
                    "&offset=" + offset);
            con = (HttpURLConnection) url.openConnection();
            con.setConnectTimeout(30000);
            con.setReadTimeout(30000);
            List<Track> tracks = null;
            if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                String response = StreamUtils.readString(con.getInputStream(), "utf-8");
                tracks = parseTracks(response);
            } else if (con.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) { // invalid client id
                ClientKeys.clientIds.remove(clientId);
            }
            return tracks;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
        return null;
    }

    /**
     * Expects a top-level JSON array. If a required field (streamable, id, title, user, username,
     * stream_url) is missing in any element, the whole result is null rather than that element
     * being skipped.
     */
    private static List<Track> parseTracks(String response) {
        try {
            List<Track> result = null;
            JSONArray jsonArray = new JSONArray(response);

            if (jsonArray != null) {
                result = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonTrack = jsonArray.getJSONObject(i);
                    if ("false".equals(jsonTrack.getString("streamable")))
                        continue;
                    Track track = new Track();
                    track.id = jsonTrack.getString("id");
                    track.title = jsonTrack.getString("title");
                    JSONObject jsonUser = jsonTrack.getJSONObject("user");
                    if (jsonUser != null) {
                        track.username = jsonUser.getString("username");
                    }
                    track.artworkUrl = jsonTrack.isNull("artwork_url") ? null : jsonTrack.getString("artwork_url");
                    // The stream link is the API's stream_url with "?client_id=" and the id
                    // appended, since that URL carries no query string of its own here.
                    track.streamUrl = jsonTrack.getString("stream_url") + "?client_id=" + ClientKeys.getClientId();
                    track.permalinkUrl = jsonTrack.isNull("permalink_url") ? null : jsonTrack.getString("permalink_url");
                    track.playbackCount = jsonTrack.isNull("playback_count") ? 0 : jsonTrack.getInt("playback_count");
                    track.likesCount = jsonTrack.isNull("likes_count") ? 0 : jsonTrack.getInt("likes_count");
                    track.duration = jsonTrack.isNull("duration") ? 0 : jsonTrack.getInt("duration");
                    if (!GenreCharts.isBlocked(track)) {
                        result.add(track);
                    }
                }
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
