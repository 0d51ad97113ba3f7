/*
 * Fetches a genre's top-chart tracks from the v2 charts endpoint, turns the JSON into Track
 * objects, and keeps a picture URL for each genre. All state is static and shared by every caller.
 * chartCache keeps each genre's raw response body for the life of the process, so a later
 * fetchCharts call re-parses it instead of going to the network. A successful fetch also stores
 * the first surviving track's artwork in genreArtworkCache, which getGenreArtwork prefers over
 * defaultGenreArtwork. saveArtworkCache and loadArtworkCache keep that map across runs as JSON in
 * AdTimestampStore.
 */
package com.lanlevan.soundcloud;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.lanlevan.model.Track;
import com.util.AdTimestampStore;
import com.util.StreamUtils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GenreCharts {
    /**
     * Keys are the genre ids put into the chart URL; values are display labels. fetchCharts
     * records artwork only for genres that appear here as keys.
     */
    public static HashMap<String, String> genreNames;
    /**
     * Genre id to the artwork URL of that genre's first chart track. It starts empty on class load
     * and is replaced as a whole by loadArtworkCache.
     */
    public static HashMap<String, String> genreArtworkCache;
    /**
     * Fixed fallback picture per genre id, used by getGenreArtwork when no non-empty learned URL
     * exists.
     */
    public static HashMap<String, String> defaultGenreArtwork;

    /**
     * Genre id to the raw JSON body of its last successful chart response. Entries are never
     * removed.
     */
    private static HashMap<String, String> chartCache;
    public static String[] blockedTitles;

    static {
        // The static fields are still null when this block runs, so the check passes and the maps
        // are always filled.
        if (genreNames == null) {
            genreNames = new HashMap<>();
            genreNames.put("AlternativeRock", "Alternative Rock");
            genreNames.put("Ambient", "Ambient");
            genreNames.put("Classical", "Classical");
            genreNames.put("Country", "Country");
            genreNames.put("DanceEDM", "Dance & EDM");
            genreNames.put("Disco", "Disco");
            genreNames.put("Dubstep", "Dubstep");
            genreNames.put("Electronic", "Electronic");
            genreNames.put("HipHopRap", "Hip Hop & Rap");
            genreNames.put("House", "House");
            genreNames.put("Indie", "Indie");
            genreNames.put("Latin", "Latin");
            genreNames.put("Metal", "Metal");
            genreNames.put("Piano", "Piano");
            genreNames.put("Pop", "Pop");
            genreNames.put("RBSoul", "R&B & Soul");
            genreNames.put("Reggae", "Reggae");
            genreNames.put("Rock", "Rock");
            genreNames.put("Soundtrack", "Soundtrack");
            genreNames.put("Techno", "Techno");
            genreNames.put("Trance", "Trance");
            genreNames.put("Trap", "Trap");
            genreNames.put("World", "World");

        }

        // Persisted artwork is not restored here; loadArtworkCache has to be called to bring it
        // back.
        genreArtworkCache = new HashMap<>();

        if (defaultGenreArtwork == null) {
            defaultGenreArtwork = new HashMap<>();
            defaultGenreArtwork.put("AlternativeRock", "https://i1.sndcdn.com/artworks-000159937335-iuic09-large.jpg");
            defaultGenreArtwork.put("Ambient", "https://i1.sndcdn.com/artworks-000147001748-3unvxj-large.jpg");
            defaultGenreArtwork.put("Classical", "https://i1.sndcdn.com/artworks-000181566809-hdqoqo-large.jpg");
            defaultGenreArtwork.put("Country", "https://i1.sndcdn.com/artworks-000193934772-e9e3d7-large.jpg");
            defaultGenreArtwork.put("DanceEDM", "https://i1.sndcdn.com/artworks-000173856749-yd3we5-large.jpg");
            defaultGenreArtwork.put("Disco", "https://i1.sndcdn.com/artworks-000182530607-7nuozs-large.jpg");
            defaultGenreArtwork.put("Dubstep", "https://i1.sndcdn.com/artworks-000172682845-o5voci-large.jpg");
            defaultGenreArtwork.put("Electronic", "https://i1.sndcdn.com/artworks-000162741334-9pxh3m-large.jpg");
            defaultGenreArtwork.put("HipHopRap", "https://i1.sndcdn.com/artworks-000197895706-69eue3-large.jpg");
            defaultGenreArtwork.put("House", "https://i1.sndcdn.com/artworks-000200651925-fkqffr-large.jpg");
            defaultGenreArtwork.put("Indie", "https://i1.sndcdn.com/artworks-000118272430-2uofaw-large.jpg");
            defaultGenreArtwork.put("Latin", "https://i1.sndcdn.com/artworks-000200212502-upwo4j-large.jpg");
            defaultGenreArtwork.put("Metal", "https://i1.sndcdn.com/artworks-000199958239-ymz4li-large.jpg");
            defaultGenreArtwork.put("Piano", "https://i1.sndcdn.com/artworks-000036600964-xf7vb0-large.jpg");
            defaultGenreArtwork.put("Pop", "https://i1.sndcdn.com/artworks-000059238351-5cg93w-large.jpg");
            defaultGenreArtwork.put("RBSoul", "https://i1.sndcdn.com/artworks-Klj3hh8OIfcD-0-large.jpg");
            defaultGenreArtwork.put("Reggae", "https://i1.sndcdn.com/artworks-000161578511-5m3uzj-large.jpg");
            defaultGenreArtwork.put("Rock", "https://i1.sndcdn.com/artworks-000184651563-imv5d2-large.jpg");
            defaultGenreArtwork.put("Soundtrack", "https://i1.sndcdn.com/artworks-000182859490-c5j0jj-large.jpg");
            defaultGenreArtwork.put("Techno", "https://i1.sndcdn.com/artworks-000200468096-h78h7l-large.jpg");
            defaultGenreArtwork.put("Trance", "https://i1.sndcdn.com/artworks-000197471695-uq9pc3-large.jpg");
            defaultGenreArtwork.put("Trap", "https://i1.sndcdn.com/artworks-000195038497-deqj0i-large.jpg");
            defaultGenreArtwork.put("World", "https://i1.sndcdn.com/artworks-000195319319-76es03-large.jpg");
        }

        chartCache = new HashMap<>();
        // tracks whose title contains any of these are left out of results
        blockedTitles = new String[] {
                "Eu Sei De Cor url",
                "Baby Bash - Suga Suga (Royal Refix)",
                "xxxtentacion - YuNg BrAtZ Prod",
                "Danrell x Småland - Hostage",
                "First position",
                "awara alone",
                "kisses in the wind w",
                "Mc Lan , Mc Fioti - Beat Envolvente ( Fioti Rw )",
                "Sophia Loren   Mambo Italiano",
                "Marília Mendonça - Eu Sei De Cor",
                "Rockabye (feat. Sean Paul & Anne-Marie)",
                "Genesis",
                "Zara Larsson - Aint My Fault (R3hab Remix)",
                "Sexual",
                "Rihanna & Drake - Work (R3hab Remix)",
                "Bad and Boujee",
                "Her Life",
                "Under The Influence - Over You",
                "Proud Family",
                "Kickin’ Back",
                "Girl With The Tattoo Break From Toronto - Miguel PARTYNEXTDOOR",
                "MC Kevinho   Olha A Explosão",
                "Bruno Mars - Locked Out Of Heaven (Major Lazer Remix)",
                "Tory Lanez - Whats Luv (Feat. Nyce) (Prod. Tory Lanez x Play Picasso)"
        };
    }

    /**
     * Returns the learned URL when one exists and is non-empty, otherwise the default. For
     * example, "Pop" mapped to "" in the cache yields the default Pop URL, and a genre unknown to
     * both maps yields null.
     */
    public static String getGenreArtwork(String genre) {
        if (genreArtworkCache != null && genreArtworkCache.containsKey(genre)) {
            String url = genreArtworkCache.get(genre);
            if (!TextUtils.isEmpty(url)) return url;
        }
        return defaultGenreArtwork.get(genre);
    }

    /**
     * Returns the filtered chart tracks, or null after a non-200 answer, a network error or a body
     * that fails to parse. The connection is closed in every case.
     */
    public static ArrayList<Track> fetchCharts(String genre) {
        HttpURLConnection con = null;
        try {
            // On a cache hit the stored body is parsed again. If that parse gives null, the code
            // falls through and fetches over the network.
            if (chartCache.containsKey(genre)) {
                ArrayList<Track> tracks = parseCharts(chartCache.get(genre));
                if (tracks != null) return tracks;
            }
            // The genre id goes into the URL without encoding, after the percent-encoded
            // "soundcloud:genres:" prefix. Up to 200 entries are requested from offset 0.
            URL url = new URL(ClientConfig.host("https://api-v2.soundcloud.com") + "/charts?kind=top&genre=soundcloud%3Agenres%3A" + genre +
                    "&limit=200&offset=0&client_id=" + ClientKeys.getClientId());
            con = (HttpURLConnection) url.openConnection();
            con.setConnectTimeout(30000);
            con.setReadTimeout(30000);
            // Any other status is only logged, and the method ends by returning null.
            if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                String response = StreamUtils.readString(con.getInputStream(), "utf-8");
                ArrayList<Track> tracks = parseCharts(response);
                // The body is cached before the parse result is checked. A body that fails to
                // parse is therefore re-parsed, and fetched again, on every later call.
                chartCache.put(genre, response);
                if (tracks != null) {
                    // Artwork is learned only when at least one track survives the streamable and
                    // block filters. The first survivor is the highest-ranked remaining entry.
                    if (genreNames.containsKey(genre) && tracks.size() > 0) {
                        String artworkUrl = tracks.get(0).artworkUrl;
                        if (!TextUtils.isEmpty(artworkUrl)) {
                            genreArtworkCache.put(genre, artworkUrl);
                        }
                    }
                    return tracks;
                }
            } else {
                Log.d("test", "response:" + con.getResponseCode());
            }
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
     * True when any blocked string occurs in the title as a case-sensitive substring. For example,
     * the title "Genesis (Live)" matches "Genesis". The title must be non-null.
     */
    public static boolean isBlocked(Track track) {
        boolean isInvalidTrack = false;
        for (String title : blockedTitles) {
            if (track.title.contains(title)) {
                isInvalidTrack = true;
                break;
            }
        }
        return isInvalidTrack;
    }

    /**
     * Expects an object whose "collection" array holds items, each with a "track" object. If a
     * required field (track, streamable, id, title, user, username, uri) is missing in any item,
     * the exception is caught and the whole result is null rather than that item being skipped.
     */
    @Nullable
    private static ArrayList<Track> parseCharts(String response) {
        try {
            ArrayList<Track> result = null;
            JSONObject jsonObject = new JSONObject(response);

            if (jsonObject != null) {
                result = new ArrayList<>();
                JSONArray trackArray = jsonObject.getJSONArray("collection");
                for (int i = 0; i < trackArray.length(); i++) {
                    JSONObject object = trackArray.getJSONObject(i);
                    JSONObject jsonTrack = object.getJSONObject("track");
                    // getString turns a JSON boolean into text, so both false and "false" skip the
                    // track.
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
                    // The stream link is the track uri with "/stream?client_id=" and the id
                    // appended. For example, ".../tracks/123" becomes
                    // ".../tracks/123/stream?client_id=<id>".
                    track.streamUrl = jsonTrack.getString("uri") + "/stream?client_id=" + ClientKeys.getClientId();
                    track.permalinkUrl = jsonTrack.isNull("permalink_url") ? null : jsonTrack.getString("permalink_url");
                    // Counts and duration that are missing or JSON null become 0, so they never
                    // block a track.
                    track.playbackCount = jsonTrack.isNull("playback_count") ? 0 : jsonTrack.getInt("playback_count");
                    track.likesCount = jsonTrack.isNull("likes_count") ? 0 : jsonTrack.getInt("likes_count");
                    track.duration = jsonTrack.isNull("duration") ? 0 : jsonTrack.getInt("duration");
                    // Blocked tracks are dropped after being built. A chart can therefore come
                    // back as an empty list, which fetchCharts still returns and caches.
                    if (!isBlocked(track)) {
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

    /**
     * getString turns non-string values such as numbers into text. Malformed JSON throws
     * JSONException to the caller.
     */
    public static HashMap<String, String> parseStringMap(String json) throws JSONException {
        HashMap<String, String> map = new HashMap<>();
        JSONObject jsonObject = new JSONObject(json);
        Iterator<String> keys = jsonObject.keys();

        while( keys.hasNext() ) {
            String key = keys.next();
            String value = jsonObject.getString(key);
            map.put(key, value);
        }
        return map;
    }

    /**
     * Writes the whole learned map, empty or not, over the stored JSON.
     */
    public static void saveArtworkCache(Context context) {
        JSONObject jsonObject = new JSONObject(genreArtworkCache);
        AdTimestampStore.from(context).putGenreArtworkJson(jsonObject.toString());
    }

    /**
     * Replaces the in-memory map with the stored one. On a JSONException the current map is kept
     * unchanged.
     */
    public static void loadArtworkCache(Context context) {
        String json = AdTimestampStore.from(context).getGenreArtworkJson();
        try {
            HashMap<String, String> artworks = parseStringMap(json);
            if (artworks != null) {
                genreArtworkCache = artworks;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
