// Stand-in for the tile server that the offline map download talks to: tile lists and tiles, on loopback.
package com.taldatra.stub.tiles;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.taldatra.stub.LoopbackHttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Serves, from a region file (tile-regions.json beside this class, or a file given to main):
 * GET /tilelist/{selectorId}/{sku}/list.json, the tiles (Web Mercator x/y per zoom) that cover the
 * region's bounding box at each of its zooms, as {"z": {"y": [x, ...]}}; listdelete.json, the same
 * less the tiles that another region of the same selector also covers, so that deleting one region
 * keeps its neighbours whole; and GET /tiles/{layer}/{z}/{x}/{y}.png[?size=512], a PNG of one
 * solid colour per zoom, 256 pixels square unless asked for 512.
 */
public final class TileStubServer extends LoopbackHttpServer {

    private static final Pattern LIST = Pattern.compile("/tilelist/([0-9]+)/([^/]+)/(list|listdelete)\\.json");
    private static final Pattern TILE = Pattern.compile("/tiles/[^/]+/([0-9]+)/([0-9]+)/([0-9]+)\\.png");
    /** The colour of a zoom's tiles is ZOOM_COLOURS[z % length]. */
    private static final int[] ZOOM_COLOURS = {0x3B7A57, 0x4F86C6, 0xC6A14F, 0xA34FC6, 0xC64F5E, 0x4FC6B0,
            0x7F8C3A, 0x2E4A7D};

    private final List<JsonObject> mRegions = new ArrayList<>();

    public TileStubServer(Reader regions) {
        for (JsonElement e : JsonParser.parseReader(regions).getAsJsonObject().getAsJsonArray("regions")) {
            mRegions.add(e.getAsJsonObject());
        }
    }

    /** A server over the regions that ship with this stand-in. */
    public static TileStubServer withBundledRegions() throws IOException {
        try (Reader in = bundled(TileStubServer.class, "tile-regions.json")) {
            return new TileStubServer(in);
        }
    }

    /** Runs the tile server: [port, default 8090] [region file, default the bundled one]. */
    public static void main(String[] args) throws IOException {
        TileStubServer server;
        if (args.length > 1) {
            try (Reader in = file(args[1])) {
                server = new TileStubServer(in);
            }
        } else {
            server = withBundledRegions();
        }
        serve(server, args, 8090, "Tile server");
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Matcher list = LIST.matcher(path);
            Matcher tile = TILE.matcher(path);
            if (!"GET".equals(exchange.getRequestMethod())) {
                send(exchange, 405, "text/plain", "GET only".getBytes(StandardCharsets.UTF_8));
            } else if (list.matches()) {
                JsonObject region = region(Long.parseLong(list.group(1)), list.group(2));
                if (region == null) {
                    send(exchange, 404, "text/plain", "No such region".getBytes(StandardCharsets.UTF_8));
                } else {
                    Map<Integer, Map<Integer, TreeSet<Integer>>> tiles = tiles(region);
                    if (list.group(3).equals("listdelete")) {
                        for (JsonObject other : mRegions) {
                            if (other != region && other.get("selector_id").getAsLong() == region.get("selector_id").getAsLong()) {
                                subtract(tiles, tiles(other));
                            }
                        }
                    }
                    send(exchange, 200, "application/json", toJson(tiles).getBytes(StandardCharsets.UTF_8));
                }
            } else if (tile.matches()) {
                int z = Integer.parseInt(tile.group(1));
                long x = Long.parseLong(tile.group(2));
                long y = Long.parseLong(tile.group(3));
                int size = "size=512".equals(exchange.getRequestURI().getQuery()) ? 512 : 256;
                if (z > 22 || x >= (1L << z) || y >= (1L << z)) {
                    send(exchange, 404, "text/plain", "No such tile".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, "image/png", png(size, ZOOM_COLOURS[z % ZOOM_COLOURS.length]));
                }
            } else {
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            send(exchange, 400, "text/plain", String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private JsonObject region(long selectorId, String sku) {
        for (JsonObject r : mRegions) {
            if (r.get("selector_id").getAsLong() == selectorId && r.get("sku").getAsString().equals(sku)) {
                return r;
            }
        }
        return null;
    }

    /** Tile x of a longitude at a zoom, in [0, 2^z). */
    static int tileX(double lon, int z) {
        int n = 1 << z;
        return Math.max(0, Math.min(n - 1, (int) Math.floor((lon + 180.0) / 360.0 * n)));
    }

    /** Tile y (from the north) of a latitude at a zoom, in [0, 2^z). */
    static int tileY(double lat, int z) {
        int n = 1 << z;
        double rad = Math.toRadians(Math.max(-85.0511, Math.min(85.0511, lat)));
        double y = (1.0 - Math.log(Math.tan(rad) + 1.0 / Math.cos(rad)) / Math.PI) / 2.0 * n;
        return Math.max(0, Math.min(n - 1, (int) Math.floor(y)));
    }

    /** zoom -> y -> xs of the tiles that cover the region's box at each of its zooms. */
    private static Map<Integer, Map<Integer, TreeSet<Integer>>> tiles(JsonObject region) {
        Map<Integer, Map<Integer, TreeSet<Integer>>> tiles = new TreeMap<>();
        double south = region.get("south").getAsDouble();
        double west = region.get("west").getAsDouble();
        double north = region.get("north").getAsDouble();
        double east = region.get("east").getAsDouble();
        for (int z = region.get("minZoom").getAsInt(); z <= region.get("maxZoom").getAsInt(); z++) {
            Map<Integer, TreeSet<Integer>> rows = new TreeMap<>();
            for (int y = tileY(north, z); y <= tileY(south, z); y++) {
                TreeSet<Integer> xs = new TreeSet<>();
                for (int x = tileX(west, z); x <= tileX(east, z); x++) {
                    xs.add(x);
                }
                rows.put(y, xs);
            }
            tiles.put(z, rows);
        }
        return tiles;
    }

    private static void subtract(Map<Integer, Map<Integer, TreeSet<Integer>>> tiles,
                                 Map<Integer, Map<Integer, TreeSet<Integer>>> other) {
        for (Map.Entry<Integer, Map<Integer, TreeSet<Integer>>> zoom : tiles.entrySet()) {
            Map<Integer, TreeSet<Integer>> otherRows = other.get(zoom.getKey());
            if (otherRows == null) {
                continue;
            }
            for (Map.Entry<Integer, TreeSet<Integer>> row : zoom.getValue().entrySet()) {
                if (otherRows.containsKey(row.getKey())) {
                    row.getValue().removeAll(otherRows.get(row.getKey()));
                }
            }
            zoom.getValue().values().removeIf(TreeSet::isEmpty);
        }
        tiles.values().removeIf(Map::isEmpty);
    }

    private static String toJson(Map<Integer, Map<Integer, TreeSet<Integer>>> tiles) {
        JsonObject out = new JsonObject();
        for (Map.Entry<Integer, Map<Integer, TreeSet<Integer>>> zoom : tiles.entrySet()) {
            JsonObject rows = new JsonObject();
            for (Map.Entry<Integer, TreeSet<Integer>> row : zoom.getValue().entrySet()) {
                JsonArray xs = new JsonArray();
                for (int x : row.getValue()) {
                    xs.add(x);
                }
                rows.add(String.valueOf(row.getKey()), xs);
            }
            out.add(String.valueOf(zoom.getKey()), rows);
        }
        return out.toString();
    }

    /** A square truecolour PNG of one colour: signature, IHDR, one zlib IDAT, IEND. */
    static byte[] png(int size, int rgb) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try (DeflaterOutputStream zip = new DeflaterOutputStream(raw)) {
            byte[] row = new byte[1 + size * 3]; // filter byte 0, then RGB triples
            for (int i = 0; i < size; i++) {
                row[1 + i * 3] = (byte) (rgb >> 16);
                row[2 + i * 3] = (byte) (rgb >> 8);
                row[3 + i * 3] = (byte) rgb;
            }
            for (int y = 0; y < size; y++) {
                zip.write(row);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        writeInt(ihdr, size);
        writeInt(ihdr, size);
        ihdr.write(new byte[]{8, 2, 0, 0, 0}); // 8-bit RGB, deflate, no filter set, no interlace
        chunk(png, "IHDR", ihdr.toByteArray());
        chunk(png, "IDAT", raw.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        writeInt(out, data.length);
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        out.write(typeBytes);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        out.write(v >>> 24);
        out.write(v >>> 16);
        out.write(v >>> 8);
        out.write(v);
    }

}
