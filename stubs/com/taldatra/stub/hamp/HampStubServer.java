// Stand-in for the HAMP backend: the Thrift DataStore (8082) and Authentication (8085) services, in memory, on loopback.
package com.taldatra.stub.hamp;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.taldatra.hamp.authentication.Authentication;
import com.taldatra.hamp.datastore.DataStore;
import com.taldatra.hamp.error.HAMPErrorCode;
import com.taldatra.hamp.error.HAMPNotFoundException;
import com.taldatra.hamp.error.HAMPUserException;
import com.taldatra.hamp.type.AnalyticsAggregate;
import com.taldatra.hamp.type.AnalyticsSubmit;
import com.taldatra.hamp.type.AuthenticationResult;
import com.taldatra.hamp.type.Changeset;
import com.taldatra.hamp.type.Crumb;
import com.taldatra.hamp.type.Data;
import com.taldatra.hamp.type.Datastatus;
import com.taldatra.hamp.type.Datatype;
import com.taldatra.hamp.type.Mileage;
import com.taldatra.hamp.type.Path;
import com.taldatra.hamp.type.PathPoint;
import com.taldatra.hamp.type.Point;
import com.taldatra.hamp.type.PrivilegeType;
import com.taldatra.hamp.type.Relation;
import com.taldatra.hamp.type.RelationMember;
import com.taldatra.hamp.type.Resource;
import com.taldatra.hamp.type.Response;
import com.taldatra.hamp.type.Selector;
import com.taldatra.hamp.type.Tag;
import com.taldatra.hamp.type.Track;
import com.taldatra.hamp.type.User;
import com.taldatra.hamp.type.UserLocationHistory;
import com.taldatra.hamp.type.Vote;

import org.apache.thrift.TBase;
import org.apache.thrift.TFieldIdEnum;
import org.apache.thrift.TProcessor;
import org.apache.thrift.meta_data.EnumMetaData;
import org.apache.thrift.meta_data.FieldMetaData;
import org.apache.thrift.meta_data.FieldValueMetaData;
import org.apache.thrift.meta_data.ListMetaData;
import org.apache.thrift.meta_data.MapMetaData;
import org.apache.thrift.meta_data.SetMetaData;
import org.apache.thrift.meta_data.StructMetaData;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TType;
import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TThreadPoolServer;
import org.apache.thrift.transport.TFramedTransport;
import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.TTransportException;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.imageio.ImageIO;

/**
 * Serves HAMP's DataStore on 127.0.0.1:8082 and its Authentication on 127.0.0.1:8085 (the ports
 * the app's helpers use; TFramedTransport, TBinaryProtocol), keeping everything in memory. It
 * starts from a seed (seed-trail.json beside this class, or a file given to main): trails
 * (selectors), their towns and main line (relations), tracks with paths, points, users with their
 * sign-in tokens, and the comments, photos and votes on them; and the trails' offline maps, whose
 * tile URLs name the tile server ({@link #setTileServer}).
 * <p>
 * Every accepted change gets a new changeset; objects keep their newest version only. Ids below
 * zero are the app's proxies: each gets a new server id, and the Response's proxyidmap tells which.
 * Downloads hand out what changed after a changeset id, oldest first. Seed ids stay below 100000,
 * where new ids start. A sign-in token names a Google account; its first sign-in creates the user.
 */
public class HampStubServer implements DataStore.Iface, Authentication.Iface {

    public static final int DATA_PORT = 8082;
    public static final int AUTH_PORT = 8085;

    private static final long TOKEN_LIFETIME_MS = 30L * 24 * 3600 * 1000;
    /** As large as the app's helpers allow, so that photos fit in a frame. */
    private static final int MAX_FRAME_SIZE = 64 * 1024 * 1024;
    private static final int DEFAULT_MAX_COUNT = 1000;
    private static final double EARTH_RADIUS_MILES = 3958.761;

    private final Map<Long, Changeset> mChangesets = new HashMap<>();
    private final Map<Long, Selector> mSelectors = new TreeMap<>();
    private final Map<Long, Point> mPoints = new TreeMap<>();
    private final Map<Long, Relation> mRelations = new TreeMap<>();
    private final Map<Long, Track> mTracks = new TreeMap<>();
    private final Map<Long, User> mUsers = new TreeMap<>();
    /** The offline maps of the trails: what the tile server serves, as HAMP lists it per trail. */
    private final Map<Long, Datastatus> mOfflineMaps = new TreeMap<>();
    /** Put for "{tiles}" in the maps' tile URLs: the tile server's base URL. */
    private volatile String mTileServer = "http://127.0.0.1:8090";
    /** The newest version of every resource and crumb, with its data: the app uploads unchanged ones bare. */
    private final Map<Long, Resource> mResources = new HashMap<>();
    private final Map<Long, Crumb> mCrumbs = new HashMap<>();
    /** Sign-in (Google ID) token to user id. */
    private final Map<String, Long> mAccounts = new HashMap<>();
    /** Authentication token to user id, and when it expires. */
    private final Map<String, Long> mTokens = new HashMap<>();
    private final Map<String, Long> mTokenExpiry = new HashMap<>();
    /** Running totals by target id and event type. */
    private final Map<String, AnalyticsAggregate> mAggregates = new HashMap<>();
    private long mNextId = 100000;
    private long mNextChangesetId = 1;
    private TServer mDataServer;
    private TServer mAuthServer;

    public HampStubServer(Reader seed) {
        load(JsonParser.parseReader(seed).getAsJsonObject());
    }

    /** A server over the trail that ships with this stand-in. */
    public static HampStubServer withBundledSeed() throws IOException {
        try (InputStream in = HampStubServer.class.getResourceAsStream("seed-trail.json")) {
            if (in == null) {
                throw new IOException("seed-trail.json is not on the class path");
            }
            return new HampStubServer(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
    }

    /** The base URL of the tile server that the offline maps' tile URLs name. */
    public void setTileServer(String baseUrl) {
        mTileServer = baseUrl;
    }

    /** Listens on 127.0.0.1 at DATA_PORT and AUTH_PORT. */
    public synchronized void start() throws TTransportException {
        mDataServer = serve(new DataStore.Processor<>(this), DATA_PORT);
        mAuthServer = serve(new Authentication.Processor<>(this), AUTH_PORT);
    }

    /** Stops listening; connections already open end when their clients close them. */
    public synchronized void stop() {
        if (mDataServer != null) {
            mDataServer.stop();
            mDataServer = null;
        }
        if (mAuthServer != null) {
            mAuthServer.stop();
            mAuthServer = null;
        }
    }

    /** Runs the HAMP services: [seed file, default the bundled one] [tile server base URL]. */
    public static void main(String[] args) throws Exception {
        HampStubServer server;
        if (args.length > 0) {
            try (Reader r = new InputStreamReader(new FileInputStream(args[0]), StandardCharsets.UTF_8)) {
                server = new HampStubServer(r);
            }
        } else {
            server = withBundledSeed();
        }
        if (args.length > 1) {
            server.setTileServer(args[1]);
        }
        server.start();
        System.out.println("HAMP stub: DataStore on 127.0.0.1:" + DATA_PORT + ", Authentication on 127.0.0.1:" + AUTH_PORT);
        Thread.currentThread().join();
    }

    private static TServer serve(TProcessor processor, int port) throws TTransportException {
        TServerSocket socket = new TServerSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        // daemon workers: a client that keeps its connection open must not keep a test or the start alive
        ExecutorService workers = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "hamp-stub-worker");
                t.setDaemon(true);
                return t;
            }
        });
        final TServer server = new TThreadPoolServer(new TThreadPoolServer.Args(socket)
                .executorService(workers)
                .stopTimeoutVal(1)
                .processor(processor)
                .transportFactory(new TFramedTransport.Factory(MAX_FRAME_SIZE))
                .protocolFactory(new TBinaryProtocol.Factory()));
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                server.serve();
            }
        }, "hamp-stub-" + port);
        thread.setDaemon(true);
        thread.start();
        return server;
    }

    // ---- Authentication ----

    @Override
    public synchronized AuthenticationResult createUser(String googleIdToken, User user) throws HAMPUserException {
        if (googleIdToken == null || googleIdToken.isEmpty()) {
            throw new HAMPUserException(HAMPErrorCode.DATA_REQUIRED).setParameter("googleIdToken");
        }
        Long userId = mAccounts.get(googleIdToken);
        if (userId == null) {
            userId = mNextId++;
            Changeset cs = newChangeset(userId);
            User u = new User().setId(userId).setVersion(1).setChangeset_id(cs.getId())
                    .setPrivilege_map(new HashMap<Long, Set<PrivilegeType>>())
                    .setDisplayname(user != null && user.isSetDisplayname() ? user.getDisplayname() : "Hiker")
                    .setGender(user != null && user.isSetGender() ? user.getGender() : "")
                    .setDeleted(0).setReputation(0)
                    .setTags(user != null ? user.getTags() : null);
            u.addToTags(new Tag().setK("userinfo:created_time").setV(String.valueOf(cs.getCreatetime())));
            u.setResources(storeResources(user != null ? user.getResources() : null, userId, cs.getId(), new HashMap<Long, Long>()));
            mUsers.put(userId, u);
            mAccounts.put(googleIdToken, userId);
        }
        User u = mUsers.get(userId);
        String token = "hamp-" + UUID.randomUUID();
        long expiration = System.currentTimeMillis() + TOKEN_LIFETIME_MS;
        mTokens.put(token, userId);
        mTokenExpiry.put(token, expiration);
        return new AuthenticationResult().setAuthenticationToken(token).setExpiration(expiration)
                .setResponse(new Response().setUser(u.deepCopy()).setChangeset(changeset(u.getChangeset_id())));
    }

    // ---- DataStore: uploads ----

    @Override
    public synchronized Response putPoint(String authenticationToken, Point point) throws HAMPUserException, HAMPNotFoundException {
        long userId = authenticate(authenticationToken);
        Point old = existing(mPoints, point.getId(), "point_id");
        Map<Long, Long> proxyidmap = new HashMap<>();
        Changeset cs = newChangeset(userId);
        Point p = point.deepCopy();
        p.setId(realId(point.getId(), proxyidmap)).setVersion(old == null ? 1 : old.getVersion() + 1)
                .setChangeset_id(cs.getId()).setOwner_id(old == null ? userId : old.getOwner_id()).setDeleted(point.getDeleted());
        p.setResources(storeResources(point.getResources(), userId, cs.getId(), proxyidmap));
        mPoints.put(p.getId(), p);
        return new Response().setChangeset(cs).setProxyidmap(proxyidmap).setPoint(p.deepCopy());
    }

    @Override
    public synchronized Response putRelation(String authenticationToken, Relation relation) throws HAMPUserException, HAMPNotFoundException {
        long userId = authenticate(authenticationToken);
        Relation old = existing(mRelations, relation.getId(), "relation_id");
        Map<Long, Long> proxyidmap = new HashMap<>();
        Changeset cs = newChangeset(userId);
        Relation r = relation.deepCopy();
        r.setId(realId(relation.getId(), proxyidmap)).setVersion(old == null ? 1 : old.getVersion() + 1)
                .setChangeset_id(cs.getId()).setOwner_id(old == null ? userId : old.getOwner_id()).setDeleted(relation.getDeleted());
        r.setResources(storeResources(relation.getResources(), userId, cs.getId(), proxyidmap));
        mRelations.put(r.getId(), r);
        return new Response().setChangeset(cs).setProxyidmap(proxyidmap).setRelation(r.deepCopy());
    }

    @Override
    public synchronized Response putTrack(String authenticationToken, Track track) throws HAMPUserException, HAMPNotFoundException {
        long userId = authenticate(authenticationToken);
        Track old = existing(mTracks, track.getId(), "track_id");
        Map<Long, Long> proxyidmap = new HashMap<>();
        Changeset cs = newChangeset(userId);
        Track t = track.deepCopy();
        t.setId(realId(track.getId(), proxyidmap)).setVersion(old == null ? 1 : old.getVersion() + 1)
                .setChangeset_id(cs.getId()).setOwner_id(old == null ? userId : old.getOwner_id()).setDeleted(track.getDeleted());
        t.setResources(storeResources(track.getResources(), userId, cs.getId(), proxyidmap));
        if (track.isSetPath() && track.getPath().isSetPathpoints()) {
            // a new path version with its points; the app sends the points without ids
            Path oldPath = old == null ? null : old.getPath();
            Path path = new Path().setId(oldPath != null ? oldPath.getId() : realId(track.getPath().getId(), proxyidmap))
                    .setVersion(oldPath != null ? oldPath.getVersion() + 1 : 1)
                    .setChangeset_id(cs.getId()).setOwner_id(userId).setDeleted(0)
                    .setPathpoints(new ArrayList<PathPoint>());
            for (PathPoint pp : track.getPath().getPathpoints()) {
                PathPoint stored = pp.deepCopy().setId(realId(pp.getId(), proxyidmap));
                if (stored.getVersion() <= 0) {
                    stored.setVersion(1);
                }
                path.addToPathpoints(stored);
            }
            t.setPath(path);
            setBounds(t);
        } else if (old != null) {
            t.setPath(old.getPath());
        }
        mTracks.put(t.getId(), t);
        return new Response().setChangeset(cs).setProxyidmap(proxyidmap).setTrack(t.deepCopy());
    }

    @Override
    public synchronized Response putSelector(String authenticationToken, Selector selector) throws HAMPUserException, HAMPNotFoundException {
        long userId = authenticate(authenticationToken);
        Selector old = existing(mSelectors, selector.getId(), "selector_id");
        Map<Long, Long> proxyidmap = new HashMap<>();
        Changeset cs = newChangeset(userId);
        Selector s = selector.deepCopy();
        s.setId(realId(selector.getId(), proxyidmap)).setVersion(old == null ? 1 : old.getVersion() + 1)
                .setChangeset_id(cs.getId()).setDeleted(selector.getDeleted());
        s.setResources(storeResources(selector.getResources(), userId, cs.getId(), proxyidmap));
        mSelectors.put(s.getId(), s);
        return new Response().setChangeset(cs).setProxyidmap(proxyidmap).setSelector(s.deepCopy());
    }

    /**
     * Only the signed-in user's own record: profile, tags, photos, location histories and votes.
     * Privileges, badges and reputation are the server's.
     */
    @Override
    public synchronized Response putUser(String authenticationToken, User user) throws HAMPUserException, HAMPNotFoundException {
        long userId = authenticate(authenticationToken);
        if (user.getId() != userId) {
            throw new HAMPUserException(HAMPErrorCode.PERMISSION_DENIED).setParameter("User.id");
        }
        User old = existing(mUsers, userId, "user_id");
        Map<Long, Long> proxyidmap = new HashMap<>();
        Changeset cs = newChangeset(userId);
        User u = old.deepCopy().setVersion(old.getVersion() + 1).setChangeset_id(cs.getId());
        if (user.isSetDisplayname()) {
            u.setDisplayname(user.getDisplayname());
        }
        if (user.isSetGender()) {
            u.setGender(user.getGender());
        }
        if (user.isSetTags()) {
            u.setTags(user.getTags());
        }
        if (user.isSetResources()) {
            u.setResources(storeResources(user.getResources(), userId, cs.getId(), proxyidmap));
        }
        if (user.isSetUser_location_history_set()) {
            u.setUser_location_history_set(storeHistories(old.getUser_location_history_set(), user.getUser_location_history_set(), proxyidmap));
        }
        if (user.isSetVotes()) {
            // a vote replaces the user's earlier one of the same kind on the same object version
            Map<String, Vote> votes = new HashMap<>();
            for (Collection<Vote> set : Arrays.asList(old.getVotes(), user.getVotes())) {
                if (set != null) {
                    for (Vote v : set) {
                        votes.put(v.getTarget_id() + ":" + v.getTarget_version() + ":" + v.getVote_type(), v);
                    }
                }
            }
            u.setVotes(new HashSet<>(votes.values()));
        }
        mUsers.put(userId, u);
        return new Response().setChangeset(cs).setProxyidmap(proxyidmap).setUser(u.deepCopy());
    }

    @Override
    public synchronized void putAnalytics(String authenticationToken, List<AnalyticsSubmit> analytics) throws HAMPUserException {
        long userId = authenticate(authenticationToken);
        Changeset cs = newChangeset(userId);
        for (AnalyticsSubmit a : analytics) {
            String key = a.getTarget_id() + ":" + a.getEvent_type();
            AnalyticsAggregate agg = mAggregates.get(key);
            if (agg == null) {
                agg = new AnalyticsAggregate().setTarget_id(a.getTarget_id()).setEvent_type(a.getEvent_type()).setValue(0).setTimestamp(0);
                mAggregates.put(key, agg);
            }
            agg.setValue(agg.getValue() + (a.isSetValue() ? a.getValue() : 1))
                    .setTimestamp(Math.max(agg.getTimestamp(), a.getTimestamp()))
                    .setChangeset_id(cs.getId());
        }
    }

    // ---- DataStore: downloads (no sign-in needed) ----

    @Override
    public synchronized List<Response> getSelectors(String authenticationToken, long since_changeset_id) {
        List<Response> ret = new ArrayList<>();
        for (Selector s : mSelectors.values()) {
            if (s.getChangeset_id() > since_changeset_id) {
                ret.add(new Response().setSelector(s.deepCopy()).setChangeset(changeset(s.getChangeset_id())));
            }
        }
        ret.sort(BY_CHANGESET);
        return ret;
    }

    @Override
    public synchronized List<Response> getChanges(String authenticationToken, long selector_id, Datatype datatype,
                                                  long since_changeset_id, int max_count) throws HAMPNotFoundException {
        Selector selector = existing(mSelectors, selector_id, "selector_id");
        List<Response> changed = new ArrayList<>();
        if (datatype == Datatype.POINT) {
            for (Point p : mPoints.values()) {
                if (p.getChangeset_id() > since_changeset_id && contains(p.getSelector_ids(), selector_id)) {
                    changed.add(new Response().setPoint(p.deepCopy()));
                }
            }
        } else if (datatype == Datatype.RELATION) {
            for (Relation r : mRelations.values()) {
                if (r.getChangeset_id() > since_changeset_id && contains(r.getSelector_ids(), selector_id)) {
                    changed.add(new Response().setRelation(r.deepCopy()));
                }
            }
        } else if (datatype == Datatype.TRACK) {
            for (Track t : mTracks.values()) {
                if (t.getChangeset_id() > since_changeset_id && contains(t.getSelector_ids(), selector_id)) {
                    changed.add(new Response().setTrack(t.deepCopy()));
                }
            }
        } else if (datatype == Datatype.USER) {
            // users hike on every trail
            for (User u : mUsers.values()) {
                if (u.getChangeset_id() > since_changeset_id) {
                    changed.add(new Response().setUser(u.deepCopy()));
                }
            }
        }
        changed.sort(BY_CHANGESET);
        // the trail's offline maps come with its points, each as the Datastatus of a Response
        List<Response> maps = new ArrayList<>();
        if (datatype == Datatype.POINT) {
            for (Datastatus m : mOfflineMaps.values()) {
                if (m.getSelector_id() == selector_id && m.getChangeset_id() > since_changeset_id) {
                    Datastatus served = m.deepCopy();
                    for (Tag t : served.getTags()) {
                        t.setV(t.getV().replace("{tiles}", mTileServer));
                    }
                    maps.add(new Response().setDatastatus(served));
                }
            }
        }
        int count = max_count > 0 ? Math.min(max_count, changed.size()) : Math.min(DEFAULT_MAX_COUNT, changed.size());
        List<Response> ret = new ArrayList<>(maps);
        ret.addAll(changed.subList(0, count));
        long maxChangesetId = since_changeset_id;
        Set<Long> sent = new HashSet<>();
        List<Response> objects = ret.subList(maps.size(), ret.size());
        for (Response r : objects) {
            r.setChangeset(changeset(changesetOf(r)));
            maxChangesetId = Math.max(maxChangesetId, changesetOf(r));
            sent.add(changesetOf(r));
        }
        // photos and reports may come from other users' changesets: each follows once in a
        // Response of its own, so the app knows who added them and when
        List<Response> resourceChangesets = new ArrayList<>();
        for (Response r : objects) {
            for (Resource res : resourcesOf(r)) {
                if (sent.add(res.getChangeset_id())) {
                    resourceChangesets.add(new Response().setChangeset(changeset(res.getChangeset_id())));
                }
            }
        }
        ret.addAll(resourceChangesets);
        if (ret.size() == maps.size()) {
            ret.add(new Response());
        }
        Set<AnalyticsAggregate> aggregates = new HashSet<>();
        for (AnalyticsAggregate a : mAggregates.values()) {
            if (a.getChangeset_id() > since_changeset_id) {
                aggregates.add(a.deepCopy());
            }
        }
        ret.get(ret.size() - 1)
                .setDatastatus(new Datastatus().setId(selector_id * 10 + datatype.getValue()).setVersion(maxChangesetId)
                        .setChangeset_id(maxChangesetId).setSelector_id(selector_id).setDatatype(datatype).setFilename("")
                        .setShortname(selector.getShortname()).setLongname(selector.getLongname())
                        .setRecordsavailable(changed.size() - count).setBytesavailable(0)
                        .setMax_changeset_id(maxChangesetId).setDeleted(0))
                .setAnalyticsAggregateSet(aggregates);
        return ret;
    }

    // ---- the work ----

    private long authenticate(String token) throws HAMPUserException {
        Long userId = token == null ? null : mTokens.get(token);
        if (userId == null || mTokenExpiry.get(token) < System.currentTimeMillis()) {
            throw new HAMPUserException(HAMPErrorCode.PERMISSION_DENIED).setParameter("authenticationToken");
        }
        return userId;
    }

    /** The stored object an upload changes, null for a new one (id unset or a proxy). */
    private static <T> T existing(Map<Long, T> objects, long id, String key) throws HAMPNotFoundException {
        if (id <= 0) {
            return null;
        }
        T old = objects.get(id);
        if (old == null) {
            throw new HAMPNotFoundException().setMessage("No such object").setKey(key).setIdentifier(String.valueOf(id));
        }
        return old;
    }

    /** The id to store under: a new one for an unset id or a proxy, whose mapping is recorded. */
    private long realId(long id, Map<Long, Long> proxyidmap) {
        if (id > 0) {
            return id;
        }
        long real = mNextId++;
        if (id < 0) {
            proxyidmap.put(id, real);
        }
        return real;
    }

    private Changeset newChangeset(long userId) {
        long now = System.currentTimeMillis();
        Changeset cs = new Changeset().setId(mNextChangesetId++).setUser_id(userId)
                .setCreatetime(now).setClosetime(now).setCommittime(now)
                .setMinlate6(0).setMaxlate6(0).setMinlone6(0).setMaxlone6(0).setNumchanges(1);
        mChangesets.put(cs.getId(), cs);
        return cs;
    }

    private Changeset changeset(long id) {
        Changeset cs = mChangesets.get(id);
        return cs != null ? cs.deepCopy() : new Changeset().setId(id).setUser_id(0);
    }

    private static long changesetOf(Response r) {
        if (r.isSetPoint()) {
            return r.getPoint().getChangeset_id();
        } else if (r.isSetRelation()) {
            return r.getRelation().getChangeset_id();
        } else if (r.isSetTrack()) {
            return r.getTrack().getChangeset_id();
        } else if (r.isSetUser()) {
            return r.getUser().getChangeset_id();
        } else if (r.isSetSelector()) {
            return r.getSelector().getChangeset_id();
        }
        return 0;
    }

    private static Set<Resource> resourcesOf(Response r) {
        Set<Resource> ret = null;
        if (r.isSetPoint()) {
            ret = r.getPoint().getResources();
        } else if (r.isSetRelation()) {
            ret = r.getRelation().getResources();
        } else if (r.isSetTrack()) {
            ret = r.getTrack().getResources();
        } else if (r.isSetUser()) {
            ret = r.getUser().getResources();
        }
        return ret != null ? ret : Collections.<Resource>emptySet();
    }

    private static final Comparator<Response> BY_CHANGESET = new Comparator<Response>() {
        @Override
        public int compare(Response a, Response b) {
            return Long.compare(changesetOf(a), changesetOf(b));
        }
    };

    private static boolean contains(Set<Long> ids, long id) {
        return ids != null && ids.contains(id);
    }

    /**
     * Stores the resources of an upload. The app sends unchanged resources without their data;
     * those keep the stored data, and get a new version only when their tags or deletion changed.
     */
    private Set<Resource> storeResources(Set<Resource> resources, long userId, long changesetId, Map<Long, Long> proxyidmap) {
        if (resources == null) {
            return null;
        }
        Set<Resource> ret = new HashSet<>();
        for (Resource r : resources) {
            Resource stored = r.getId() > 0 ? mResources.get(r.getId()) : null;
            Resource res;
            if (stored != null && sameData(stored, r)) {
                res = stored.deepCopy();
                if (!tagKeys(stored.getTags()).equals(tagKeys(r.getTags())) || stored.getDeleted() != r.getDeleted()) {
                    res.setTags(r.getTags()).setDeleted(r.getDeleted()).setVersion(stored.getVersion() + 1).setChangeset_id(changesetId);
                }
            } else {
                res = r.deepCopy();
                res.setId(realId(r.getId(), proxyidmap)).setVersion(stored == null ? 1 : stored.getVersion() + 1)
                        .setChangeset_id(changesetId).setOwner_id(stored == null ? userId : stored.getOwner_id())
                        .setDeleted(r.getDeleted()).setData_version(res.getVersion());
                completeData(res);
            }
            if (r.isSetResources()) {
                res.setResources(storeResources(r.getResources(), userId, changesetId, proxyidmap));
            }
            mResources.put(res.getId(), res.deepCopy());
            ret.add(res);
        }
        return ret;
    }

    /** True when the upload carries no data for the resource, or the same full data. */
    private static boolean sameData(Resource stored, Resource r) {
        boolean hasFull = r.isSetFull() && r.getFull().isSetBody();
        boolean hasPreview = r.isSetPreview() && r.getPreview().isSetBody();
        if (!hasFull) {
            return !hasPreview;
        }
        return stored.isSetFull() && Arrays.equals(stored.getFull().getBody(), r.getFull().getBody());
    }

    private static Set<String> tagKeys(Set<Tag> tags) {
        Set<String> ret = new HashSet<>();
        if (tags != null) {
            for (Tag t : tags) {
                if (t.getDeleted() == 0) {
                    ret.add(t.getK() + '\u001f' + t.getV());
                }
            }
        }
        return ret;
    }

    /** Sizes and MD5 hashes of the data, as the app's Validator expects them. */
    private static void completeData(Resource r) {
        for (Data d : Arrays.asList(r.getPreview(), r.getFull())) {
            if (d != null && d.isSetBody()) {
                d.setSize(d.getBody().length);
                if (!d.isSetBodyHash()) {
                    d.setBodyHash(md5(d.getBody()));
                }
            }
        }
        if (!r.isSetSizebytes() && r.isSetFull() && r.getFull().isSetBody()) {
            r.setSizebytes(r.getFull().getBody().length);
        }
        if (!r.isSetData_version()) {
            r.setData_version(r.getVersion());
        }
    }

    private static byte[] md5(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Merges uploaded location histories into the stored ones. The app sends the crumbs it already
     * had uploaded with their ids only; new crumbs carry proxy ids.
     */
    private Set<UserLocationHistory> storeHistories(Set<UserLocationHistory> old, Set<UserLocationHistory> uploaded,
                                                    Map<Long, Long> proxyidmap) {
        Map<Long, UserLocationHistory> byId = new TreeMap<>();
        if (old != null) {
            for (UserLocationHistory h : old) {
                byId.put(h.getId(), h);
            }
        }
        for (UserLocationHistory h : uploaded) {
            UserLocationHistory stored = byId.get(h.getId());
            UserLocationHistory nh = h.deepCopy().setId(realId(h.getId(), proxyidmap))
                    .setVersion(stored == null ? 1 : stored.getVersion() + 1).setDeleted(h.getDeleted())
                    .setCrumbs(new ArrayList<Crumb>());
            if (h.isSetCrumbs()) {
                for (Crumb c : h.getCrumbs()) {
                    Crumb known = c.getId() > 0 ? mCrumbs.get(c.getId()) : null;
                    Crumb nc = known != null ? known.deepCopy() : c.deepCopy().setId(realId(c.getId(), proxyidmap)).setVersion(1);
                    if (c.getDeleted() != 0) {
                        nc.setDeleted(c.getDeleted());
                    } else if (!nc.isSetDeleted()) {
                        nc.setDeleted(0);
                    }
                    mCrumbs.put(nc.getId(), nc.deepCopy());
                    nh.addToCrumbs(nc);
                }
            }
            byId.put(nh.getId(), nh);
        }
        return new HashSet<>(byId.values());
    }

    private static void setBounds(Track t) {
        int minLat = Integer.MAX_VALUE, minLon = Integer.MAX_VALUE, maxLat = Integer.MIN_VALUE, maxLon = Integer.MIN_VALUE;
        for (PathPoint pp : t.getPath().getPathpoints()) {
            minLat = Math.min(minLat, pp.getLate6());
            maxLat = Math.max(maxLat, pp.getLate6());
            minLon = Math.min(minLon, pp.getLone6());
            maxLon = Math.max(maxLon, pp.getLone6());
        }
        if (t.getPath().getPathpointsSize() > 0) {
            t.setSwlate6(minLat).setSwlone6(minLon).setNelate6(maxLat).setNelone6(maxLon);
        }
    }

    // ---- the seed ----

    private void load(JsonObject seed) {
        for (JsonElement e : seed.getAsJsonArray("changesets")) {
            Changeset cs = fromJson(Changeset.class, e.getAsJsonObject());
            mChangesets.put(cs.getId(), cs);
            mNextChangesetId = Math.max(mNextChangesetId, cs.getId() + 1);
        }
        for (JsonElement e : seed.getAsJsonArray("selectors")) {
            Selector s = fromJson(Selector.class, e.getAsJsonObject());
            register(s.getResources());
            mSelectors.put(s.getId(), s);
        }
        for (JsonElement e : seed.getAsJsonArray("users")) {
            User u = fromJson(User.class, e.getAsJsonObject());
            if (!u.isSetPrivilege_map()) {
                // the app stores the map as given and can't store none
                u.setPrivilege_map(new HashMap<Long, Set<PrivilegeType>>());
            }
            register(u.getResources());
            if (u.isSetUser_location_history_set()) {
                for (UserLocationHistory h : u.getUser_location_history_set()) {
                    for (Crumb c : h.getCrumbs()) {
                        mCrumbs.put(c.getId(), c.deepCopy());
                    }
                }
            }
            mUsers.put(u.getId(), u);
        }
        for (JsonElement e : seed.getAsJsonArray("relations")) {
            Relation r = fromJson(Relation.class, e.getAsJsonObject());
            register(r.getResources());
            mRelations.put(r.getId(), r);
        }
        for (JsonElement e : seed.getAsJsonArray("tracks")) {
            Track t = fromJson(Track.class, e.getAsJsonObject());
            register(t.getResources());
            setBounds(t);
            mTracks.put(t.getId(), t);
        }
        for (JsonElement e : seed.getAsJsonArray("points")) {
            Point p = fromJson(Point.class, e.getAsJsonObject());
            register(p.getResources());
            mPoints.put(p.getId(), p);
        }
        if (seed.has("offlineMaps")) {
            for (JsonElement e : seed.getAsJsonArray("offlineMaps")) {
                Datastatus m = fromJson(Datastatus.class, e.getAsJsonObject());
                mOfflineMaps.put(m.getId(), m);
            }
        }
        for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("signInTokens").entrySet()) {
            mAccounts.put(e.getKey(), e.getValue().getAsLong());
        }
        for (Selector s : mSelectors.values()) {
            computeMileages(s.getId());
        }
    }

    private void register(Set<Resource> resources) {
        if (resources != null) {
            for (Resource r : resources) {
                completeData(r);
                mResources.put(r.getId(), r.deepCopy());
                register(r.getResources());
            }
        }
    }

    /**
     * Mileages along a trail's main line (the tracks of its relation tagged type=path, in member
     * order): each path point's, and for points, towns and crumbs without one the nearest path
     * point's, with the distance and bearing from it and the elevation, gain and loss there.
     */
    private void computeMileages(long selectorId) {
        Relation mainLine = null;
        for (Relation r : mRelations.values()) {
            if ("path".equals(tag(r.getTags(), "type")) && contains(r.getSelector_ids(), selectorId)) {
                mainLine = r;
            }
        }
        if (mainLine == null) {
            return;
        }
        List<PathPoint> line = new ArrayList<>();
        List<Track> lineTracks = new ArrayList<>();
        List<int[]> gainLoss = new ArrayList<>();
        double miles = 0;
        int gain = 0, loss = 0;
        PathPoint prev = null;
        for (RelationMember m : mainLine.getMembers()) {
            Track t = mTracks.get(m.getNode_id());
            if (t == null || !t.isSetPath() || !t.getPath().isSetPathpoints()) {
                continue;
            }
            for (PathPoint pp : t.getPath().getPathpoints()) {
                if (prev != null) {
                    miles += distanceMiles(prev.getLate6(), prev.getLone6(), pp.getLate6(), pp.getLone6());
                    int climb = pp.getEleme2() - prev.getEleme2();
                    gain += Math.max(climb, 0);
                    loss += Math.max(-climb, 0);
                }
                pp.setMainlinemileagee5((int) Math.round(miles * 1e5));
                line.add(pp);
                lineTracks.add(t);
                gainLoss.add(new int[]{gain, loss});
                prev = pp;
            }
        }
        for (Point p : mPoints.values()) {
            if (contains(p.getSelector_ids(), selectorId) && p.getMileagesSize() == 0) {
                p.addToMileages(mileageAt(selectorId, p.getLate6(), p.getLone6(), line, lineTracks, gainLoss));
            }
        }
        for (Relation r : mRelations.values()) {
            String lat = tag(r.getTags(), "late6"), lon = tag(r.getTags(), "lone6");
            if (lat != null && lon != null && contains(r.getSelector_ids(), selectorId) && r.getMileagesSize() == 0) {
                r.addToMileages(mileageAt(selectorId, Integer.parseInt(lat), Integer.parseInt(lon), line, lineTracks, gainLoss));
            }
        }
        for (User u : mUsers.values()) {
            for (UserLocationHistory h : u.isSetUser_location_history_set() ? u.getUser_location_history_set() : new HashSet<UserLocationHistory>()) {
                for (Crumb c : h.getCrumbs()) {
                    if (contains(h.getSelector_ids(), selectorId) && c.getMileagesSize() == 0) {
                        c.addToMileages(mileageAt(selectorId, c.getLate6(), c.getLone6(), line, lineTracks, gainLoss));
                        mCrumbs.put(c.getId(), c.deepCopy());
                    }
                }
            }
        }
    }

    /**
     * The mileage of the place on the main line nearest the position: on the nearest segment, as
     * the app measures it, not at the nearest vertex (which is up to half a segment off).
     */
    private static Mileage mileageAt(long selectorId, int late6, int lone6, List<PathPoint> line, List<Track> lineTracks, List<int[]> gainLoss) {
        int best = 0;
        double bestMiles = Double.MAX_VALUE, bestT = 0;
        for (int i = 0; i < line.size(); i++) {
            PathPoint a = line.get(i), b = i + 1 < line.size() ? line.get(i + 1) : a;
            // planar projection, longitudes shrunk by the latitude's cosine
            double k = Math.cos(Math.toRadians(a.getLate6() * 1e-6));
            double dx = (b.getLone6() - a.getLone6()) * k, dy = b.getLate6() - a.getLate6();
            double len2 = dx * dx + dy * dy;
            double t = len2 == 0 ? 0 : Math.max(0, Math.min(1, ((lone6 - a.getLone6()) * k * dx + (late6 - a.getLate6()) * dy) / len2));
            double d = distanceMiles(late6, lone6, between(a.getLate6(), b.getLate6(), t), between(a.getLone6(), b.getLone6(), t));
            if (d < bestMiles) {
                bestMiles = d;
                best = i;
                bestT = t;
            }
        }
        PathPoint a = line.get(best), b = best + 1 < line.size() ? line.get(best + 1) : a;
        int qlate6 = between(a.getLate6(), b.getLate6(), bestT), qlone6 = between(a.getLone6(), b.getLone6(), bestT);
        int elev = between(a.getEleme2(), b.getEleme2(), bestT);
        int climb = elev - a.getEleme2();
        return new Mileage().setSelector_id(selectorId).setWalk_hash(0).setIsextratrack(false)
                .setTrack_id(lineTracks.get(best).getId()).setTrack_name(lineTracks.get(best).getName())
                .setMileagee5((int) Math.round(a.getMainlinemileagee5() + distanceMiles(a.getLate6(), a.getLone6(), qlate6, qlone6) * 1e5))
                .setMilesfromtraile5((int) Math.round(bestMiles * 1e5))
                .setBearingfromtraile6((int) Math.round(bearing(qlate6, qlone6, late6, lone6) * 1e6))
                .setElevme2attrail(elev).setElevgainme2attrail(gainLoss.get(best)[0] + Math.max(climb, 0))
                .setElevlossme2attrail(gainLoss.get(best)[1] + Math.max(-climb, 0));
    }

    private static int between(int a, int b, double t) {
        return (int) Math.round(a + (b - a) * t);
    }

    private static double distanceMiles(int lat1e6, int lon1e6, int lat2e6, int lon2e6) {
        double lat1 = Math.toRadians(lat1e6 * 1e-6), lat2 = Math.toRadians(lat2e6 * 1e-6);
        double dLat = lat2 - lat1, dLon = Math.toRadians((lon2e6 - lon1e6) * 1e-6);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return EARTH_RADIUS_MILES * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** Initial bearing in degrees, 0 to 360, from the first position to the second. */
    private static double bearing(int lat1e6, int lon1e6, int lat2e6, int lon2e6) {
        double lat1 = Math.toRadians(lat1e6 * 1e-6), lat2 = Math.toRadians(lat2e6 * 1e-6);
        double dLon = Math.toRadians((lon2e6 - lon1e6) * 1e-6);
        double y = Math.sin(dLon) * Math.cos(lat2);
        double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLon);
        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
    }

    private static String tag(Set<Tag> tags, String k) {
        if (tags != null) {
            for (Tag t : tags) {
                if (k.equals(t.getK())) {
                    return t.getV();
                }
            }
        }
        return null;
    }

    /**
     * A Thrift struct from a JSON object whose keys are the struct's field names (enums by name,
     * binary fields as text). A resource's "photoColor" stands for a plain image of that colour.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <T extends TBase> T fromJson(Class<T> cls, JsonObject json) {
        T obj;
        try {
            obj = cls.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        Map<? extends TFieldIdEnum, FieldMetaData> fields = FieldMetaData.getStructMetaDataMap(cls);
        for (Map.Entry<String, JsonElement> e : json.entrySet()) {
            TFieldIdEnum field = null;
            for (TFieldIdEnum f : fields.keySet()) {
                if (f.getFieldName().equals(e.getKey())) {
                    field = f;
                }
            }
            if (field != null) {
                obj.setFieldValue(field, fromJson(fields.get(field).valueMetaData, e.getValue()));
            } else if (!(obj instanceof Resource && "photoColor".equals(e.getKey()))) {
                throw new IllegalArgumentException("No field " + e.getKey() + " in " + cls.getSimpleName());
            }
        }
        if (obj instanceof Resource && json.has("photoColor")) {
            paint((Resource) obj, json.get("photoColor").getAsString());
        }
        return obj;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object fromJson(FieldValueMetaData meta, JsonElement json) {
        switch (meta.type) {
            case TType.BOOL:
                return json.getAsBoolean();
            case TType.I32:
            case TType.ENUM:
                if (meta instanceof EnumMetaData) {
                    return Enum.valueOf((Class) ((EnumMetaData) meta).enumClass, json.getAsString());
                }
                return json.getAsInt();
            case TType.I64:
                return json.getAsLong();
            case TType.DOUBLE:
                return json.getAsDouble();
            case TType.STRING:
                return meta.isBinary() ? ByteBuffer.wrap(json.getAsString().getBytes(StandardCharsets.UTF_8)) : json.getAsString();
            case TType.STRUCT:
                return fromJson(((StructMetaData) meta).structClass, json.getAsJsonObject());
            case TType.LIST: {
                List list = new ArrayList();
                for (JsonElement e : json.getAsJsonArray()) {
                    list.add(fromJson(((ListMetaData) meta).elemMetaData, e));
                }
                return list;
            }
            case TType.SET: {
                Set set = new HashSet();
                for (JsonElement e : json.getAsJsonArray()) {
                    set.add(fromJson(((SetMetaData) meta).elemMetaData, e));
                }
                return set;
            }
            case TType.MAP: {
                Map map = new HashMap();
                for (Map.Entry<String, JsonElement> e : json.getAsJsonObject().entrySet()) {
                    map.put(fromJson(((MapMetaData) meta).keyMetaData, new JsonPrimitive(e.getKey())),
                            fromJson(((MapMetaData) meta).valueMetaData, e.getValue()));
                }
                return map;
            }
            default:
                throw new IllegalArgumentException("Thrift type " + meta.type + " is not read from the seed");
        }
    }

    /** A plain PNG of one colour ("#RRGGBB") at the resource's size, as its full and preview data. */
    private static void paint(Resource r, String color) {
        int w = r.isSetWidth_px() ? r.getWidth_px() : 64, h = r.isSetHeight_px() ? r.getHeight_px() : 48;
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.decode(color));
        g.fillRect(0, 0, w, h);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        r.setWidth_px(w).setHeight_px(h).setMime("image/png")
                .setFull(new Data().setBody(out.toByteArray()))
                .setPreview(new Data().setBody(out.toByteArray()));
    }
}
