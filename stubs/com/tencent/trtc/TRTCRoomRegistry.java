// Stand-in for the TRTC SDK's room service (what TRTCCloud talks to), written for this project; no media.
package com.tencent.trtc;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The in-process TRTC rooms: room id -> members in entry order, each with whether it publishes
 * audio and video. TRTCCloud enters and leaves rooms here, and every change is reported to the
 * OTHER members present, through their TRTCCloudListener, on the main thread, in order.
 *
 * <p>Acting as another room member (a test, the start command) goes through the same code:
 * <pre>
 *   TRTCRoomRegistry.enterAs(roomId, "bob", true, false, null); // bob joins: audio on, video off
 *   TRTCRoomRegistry.setVideoAs(roomId, "bob", true);           // bob's camera comes on
 *   TRTCRoomRegistry.setAudioAs(roomId, "bob", false);          // bob mutes
 *   TRTCRoomRegistry.leaveAs(roomId, "bob");                    // bob hangs up
 * </pre>
 * Pass a TRTCCloudListener to enterAs to hear what the other members (the app) do. Entering as a
 * user already in the room replaces that member (the old one gets onExitRoom(1)). members(),
 * isInRoom(), hasAudio(), hasVideo() and roomsOf() read the state; reset() empties every room.
 * The app's room ids look like "call_&lt;userA&gt;_&lt;userB&gt;_&lt;epochSec&gt;" (roomsOf finds them).
 */
public final class TRTCRoomRegistry {
    /** onExitRoom / onRemoteUserLeaveRoom reason: the member left by itself. */
    static final int REASON_LEFT = 0;
    /** onExitRoom / onRemoteUserLeaveRoom reason: the member was removed by someone else. */
    static final int REASON_REMOVED = 1;

    private static final Map<String, LinkedHashMap<String, Member>> rooms = new HashMap<>();
    private static Handler mainHandler;

    private TRTCRoomRegistry() {
    }

    /** One member of a room. A TRTCCloud member is told through the cloud's current listener. */
    static final class Member {
        final String userId;
        final TRTCCloud cloud;
        private final TRTCCloudListener ownListener;
        final long enteredAtMs = System.currentTimeMillis();
        boolean audio;
        boolean video;

        Member(String userId, TRTCCloud cloud, TRTCCloudListener listener, boolean audio, boolean video) {
            this.userId = userId;
            this.cloud = cloud;
            this.ownListener = listener;
            this.audio = audio;
            this.video = video;
        }

        TRTCCloudListener listener() {
            return cloud != null ? cloud.currentListener() : ownListener;
        }
    }

    /** A callback to run later on the main thread. */
    private interface Event {
        void deliver(TRTCCloudListener l);
    }

    // ------------------------------------------------------------------ acting as another member

    /** Enters roomId as userId, publishing audio and/or video; listener may be null. */
    public static void enterAs(String roomId, String userId, boolean audio, boolean video,
                               TRTCCloudListener listener) {
        enter(roomId, new Member(userId, null, listener, audio, video));
    }

    /** userId leaves roomId (no-op when not there). */
    public static void leaveAs(String roomId, String userId) {
        Member m;
        synchronized (TRTCRoomRegistry.class) {
            Map<String, Member> room = rooms.get(roomId);
            m = room == null ? null : room.get(userId);
        }
        if (m != null) leave(roomId, m, m.cloud == null ? REASON_LEFT : REASON_REMOVED);
    }

    /** userId's microphone stream in roomId on or off. */
    public static void setAudioAs(String roomId, String userId, boolean available) {
        Member m = find(roomId, userId);
        if (m != null) publish(roomId, m, available, m.video);
    }

    /** userId's camera stream in roomId on or off. */
    public static void setVideoAs(String roomId, String userId, boolean available) {
        Member m = find(roomId, userId);
        if (m != null) publish(roomId, m, m.audio, available);
    }

    /** The members of roomId, in entry order (empty when the room does not exist). */
    public static synchronized List<String> members(String roomId) {
        Map<String, Member> room = rooms.get(roomId);
        return room == null ? new ArrayList<String>() : new ArrayList<>(room.keySet());
    }

    public static synchronized boolean isInRoom(String roomId, String userId) {
        return find(roomId, userId) != null;
    }

    public static synchronized boolean hasAudio(String roomId, String userId) {
        Member m = find(roomId, userId);
        return m != null && m.audio;
    }

    public static synchronized boolean hasVideo(String roomId, String userId) {
        Member m = find(roomId, userId);
        return m != null && m.video;
    }

    /** The rooms userId is in. */
    public static synchronized List<String> roomsOf(String userId) {
        List<String> out = new ArrayList<>();
        for (Map.Entry<String, LinkedHashMap<String, Member>> e : rooms.entrySet()) {
            if (e.getValue().containsKey(userId)) out.add(e.getKey());
        }
        return out;
    }

    /** Empties every room without callbacks; TRTCCloud members end up outside any room. */
    public static void reset() {
        List<Member> all = new ArrayList<>();
        synchronized (TRTCRoomRegistry.class) {
            for (LinkedHashMap<String, Member> room : rooms.values()) all.addAll(room.values());
            rooms.clear();
        }
        for (Member m : all) {
            if (m.cloud != null) m.cloud.removedFromRoom(m);
        }
    }

    // ------------------------------------------------------------------ used by TRTCCloud

    /** Adds m to roomId: m hears onEnterRoom and who is there; the others hear about m. */
    static void enter(String roomId, final Member m) {
        Member replaced;
        synchronized (TRTCRoomRegistry.class) {
            LinkedHashMap<String, Member> room = rooms.get(roomId);
            replaced = room == null ? null : room.get(m.userId);
        }
        if (replaced != null) leave(roomId, replaced, REASON_REMOVED);

        List<Object[]> events = new ArrayList<>();
        synchronized (TRTCRoomRegistry.class) {
            LinkedHashMap<String, Member> room = rooms.get(roomId);
            if (room == null) {
                room = new LinkedHashMap<>();
                rooms.put(roomId, room);
            }
            final long took = Math.max(1, System.currentTimeMillis() - m.enteredAtMs);
            events.add(event(m, l -> l.onEnterRoom(took)));
            for (final Member other : room.values()) {
                events.add(event(m, l -> l.onRemoteUserEnterRoom(other.userId)));
                if (other.audio) events.add(event(m, l -> l.onUserAudioAvailable(other.userId, true)));
                if (other.video) events.add(event(m, l -> l.onUserVideoAvailable(other.userId, true)));
                events.add(event(other, l -> l.onRemoteUserEnterRoom(m.userId)));
                if (m.audio) events.add(event(other, l -> l.onUserAudioAvailable(m.userId, true)));
                if (m.video) events.add(event(other, l -> l.onUserVideoAvailable(m.userId, true)));
            }
            room.put(m.userId, m);
        }
        dispatch(events);
    }

    /** Tells cloud's listener that its enterRoom failed with code (< 0). */
    static void enterFailed(TRTCCloud cloud, final long code) {
        List<Object[]> events = new ArrayList<>();
        events.add(event(new Member("", cloud, null, false, false), l -> l.onEnterRoom(code)));
        dispatch(events);
    }

    /** Removes m from roomId (if it is still the member there); the others hear it leave. */
    static void leave(String roomId, final Member m, final int reason) {
        List<Object[]> events = new ArrayList<>();
        synchronized (TRTCRoomRegistry.class) {
            LinkedHashMap<String, Member> room = rooms.get(roomId);
            if (room == null || room.get(m.userId) != m) return;
            room.remove(m.userId);
            for (Member other : room.values()) {
                if (m.video) events.add(event(other, l -> l.onUserVideoAvailable(m.userId, false)));
                if (m.audio) events.add(event(other, l -> l.onUserAudioAvailable(m.userId, false)));
                events.add(event(other, l -> l.onRemoteUserLeaveRoom(m.userId, reason)));
            }
            if (room.isEmpty()) rooms.remove(roomId);
            m.audio = false;
            m.video = false;
            events.add(event(m, l -> l.onExitRoom(reason)));
        }
        if (reason == REASON_REMOVED && m.cloud != null) m.cloud.removedFromRoom(m);
        dispatch(events);
    }

    /** Sets m's published streams; the others hear each change. */
    static void publish(String roomId, final Member m, final boolean audio, final boolean video) {
        List<Object[]> events = new ArrayList<>();
        synchronized (TRTCRoomRegistry.class) {
            LinkedHashMap<String, Member> room = rooms.get(roomId);
            if (room == null || room.get(m.userId) != m) return;
            boolean audioChanged = m.audio != audio;
            boolean videoChanged = m.video != video;
            m.audio = audio;
            m.video = video;
            for (Member other : room.values()) {
                if (other == m) continue;
                if (audioChanged) events.add(event(other, l -> l.onUserAudioAvailable(m.userId, audio)));
                if (videoChanged) events.add(event(other, l -> l.onUserVideoAvailable(m.userId, video)));
            }
        }
        dispatch(events);
    }

    private static Member find(String roomId, String userId) {
        synchronized (TRTCRoomRegistry.class) {
            Map<String, Member> room = rooms.get(roomId);
            return room == null ? null : room.get(userId);
        }
    }

    private static Object[] event(Member to, Event e) {
        return new Object[] {to, e};
    }

    /** Posts the events, in order, as one task on the main thread; each goes to its member's listener. */
    private static void dispatch(final List<Object[]> events) {
        if (events.isEmpty()) return;
        Runnable task = () -> {
            for (Object[] pair : events) {
                TRTCCloudListener l = ((Member) pair[0]).listener();
                if (l != null) ((Event) pair[1]).deliver(l);
            }
        };
        Handler handler;
        synchronized (TRTCRoomRegistry.class) {
            if (mainHandler == null) mainHandler = new Handler(Looper.getMainLooper());
            handler = mainHandler;
        }
        handler.post(task);
    }
}
