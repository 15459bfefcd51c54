/*
 * Stand-in for the app's server, for tests and local runs: the state it keeps in memory (accounts,
 * memories, sessions, classes, follows, rooms, message queues, notices, posts, favourites, uploaded
 * files) and the answer to each uri the app calls. It is seeded from a small text file
 * (stubs/standin/seed.txt). StandInServer carries the requests in and out.
 */
package com.bratalix.standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.bratalix.mobile.snsp.protocol.SNSP;

class StandInState {

	/** Publishes the MQTT trigger; StandInServer implements it. */
	interface Trigger {
		void publish(String channel, String payload);
	}

	/** A failed request: the status and text the client gets. */
	static class Fault extends Exception {
		final SNSP.ResponseStatus status;

		Fault(SNSP.ResponseStatus status, String text) {
			super(text);
			this.status = status;
		}
	}

	static class Account {
		String login, password;
		boolean child;
		Member self;
		final Map<Integer, Member> relatives = new TreeMap<Integer, Member>();
	}

	/**
	 * A memory: one identity. A relative's memory belongs to a child account. Its memories (posts)
	 * are private until it makes them public, as the app's visibility switch starts off.
	 */
	static class Member {
		int id, sex = 1, clazzId, relativeType = 1, policy = 2;
		String name, title = "", region = "", signature = "", avatarKey, session;
		Account account;
		Member child;
		boolean staff, activated;
		long noticeLine, messageLine;
		final Set<Integer> permissions = new LinkedHashSet<Integer>();
		final Set<Integer> follows = new LinkedHashSet<Integer>();
		final Map<Long, Long> favorites = new LinkedHashMap<Long, Long>();
		final Map<Long, SNSP.SNSPMessage> queue = new LinkedHashMap<Long, SNSP.SNSPMessage>();
		/** Chunks of the queue handed out by a sync and not acked yet: a later sync skips them. */
		final Set<Long> handedOut = new LinkedHashSet<Long>();

		/** The memory a conversation or a class counts: the child for a relative, else itself. */
		Member principal() {
			return child != null ? child : this;
		}
	}

	static final int PAIR = 0, CLAZZ = 1, TEACHER = 2, CARD = 3;

	static class Room {
		long id;
		int kind, a, b, clazzId;
	}

	static class Notice {
		long id, time, seq;
		Member sender;
		SNSP.SNSPMaterialType material;
		ByteString content;
		List<String> keys;
		final List<Integer> clazzIds = new ArrayList<Integer>();
		final Set<Integer> addressed = new LinkedHashSet<Integer>();
		final Set<Integer> read = new LinkedHashSet<Integer>();
	}

	static class Post {
		long id, replyId, time;
		int userId, praise;
		String content;
		SNSP.SNSPMaterialType material;
		List<String> keys;
	}

	private static final String REGION = "\u5730 \u533a";

	private final Map<String, Account> accounts = new HashMap<String, Account>();
	private final Map<Integer, Member> members = new TreeMap<Integer, Member>();
	private final Map<Integer, String> clazzes = new TreeMap<Integer, String>();
	private final Map<String, Member> sessions = new HashMap<String, Member>();
	private final Map<Long, Room> rooms = new LinkedHashMap<Long, Room>();
	private final Map<Long, Notice> notices = new LinkedHashMap<Long, Notice>();
	/** message id of a notice copy -> {notice id, addressed memory id} */
	private final Map<Long, long[]> noticeCopies = new HashMap<Long, long[]>();
	private final Map<Long, Post> posts = new LinkedHashMap<Long, Post>();
	private final Map<String, String> tokens = new HashMap<String, String>();
	private final Map<String, byte[]> files = new HashMap<String, byte[]>();
	private final List<String> relativeTitles = new ArrayList<String>();
	private final SecureRandom random = new SecureRandom();

	private String organization = "", staffGroup = "";
	private long nextRoom = 1, nextMessage = 1, nextChunk = 1, nextNotice = 1, nextPost = 1, noticeSeq = 0;
	private int nextMemory = 1, nextFile = 1;

	private final StandInServer.Settings settings;
	private final Trigger trigger;

	StandInState(StandInServer.Settings settings, File seed, Trigger trigger) throws IOException {
		this.settings = settings;
		this.trigger = trigger;
		readSeed(seed);
	}

	// ---------------------------------------------------------------- seed

	private void readSeed(File seed) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(seed), "UTF-8"));
		try {
			for (String line; (line = in.readLine()) != null;) {
				line = line.trim();
				if (line.length() == 0 || line.startsWith("#")) {
					continue;
				}
				String[] f = line.split("\\|", -1);
				if (f[0].equals("organization")) {
					organization = f[1];
				} else if (f[0].equals("staffgroup")) {
					staffGroup = f[1];
				} else if (f[0].equals("relatives")) {
					for (int i = 1; i < f.length; i++) {
						relativeTitles.add(f[i]);
					}
				} else if (f[0].equals("class")) {
					clazzes.put(Integer.parseInt(f[1]), f[2]);
				} else if (f[0].equals("staff") || f[0].equals("user") || f[0].equals("child")) {
					Account a = new Account();
					a.login = f[1];
					a.password = f[2];
					a.child = f[0].equals("child");
					Member m = newMember(Integer.parseInt(f[3]), a);
					m.name = f[4];
					m.sex = Integer.parseInt(f[5]);
					m.title = f[6];
					m.clazzId = Integer.parseInt(f[7]);
					if (f[8].length() > 0) {
						for (String p : f[8].split(",")) {
							m.permissions.add(SNSP.SNSPPermission.valueOf(p.trim()).getNumber());
						}
					}
					m.region = f[9];
					m.staff = f[0].equals("staff");
					a.self = m;
					accounts.put(a.login, a);
				} else if (f[0].equals("relative")) {
					Member child = members.get(Integer.parseInt(f[1]));
					Member r = newRelative(child, Integer.parseInt(f[2]), Integer.parseInt(f[3]));
					r.sex = Integer.parseInt(f[4]);
				} else {
					throw new IOException("seed: unknown record " + line);
				}
			}
		} finally {
			in.close();
		}
	}

	private Member newMember(int id, Account a) {
		Member m = new Member();
		m.id = id;
		m.account = a;
		members.put(id, m);
		nextMemory = Math.max(nextMemory, id + 1);
		return m;
	}

	/** A relative's memory on a child account: the child's name, titled with the relation. */
	private Member newRelative(Member child, int id, int type) {
		Member r = newMember(id, child.account);
		r.child = child;
		r.name = child.name;
		r.relativeType = type;
		r.title = type - 2 < relativeTitles.size() ? relativeTitles.get(type - 2) : "";
		child.account.relatives.put(type, r);
		return r;
	}

	// ---------------------------------------------------------------- requests

	/** Answers one request; the reply message, or null for a reply without content. */
	synchronized Message handle(SNSP.Request request) throws Fault, InvalidProtocolBufferException {
		String uri = request.getUri();
		ByteString in = request.getContent();
		if (uri.equals("chat-server-address")) {
			return string(settings.host + ":" + settings.rpcPort);
		}
		if (uri.equals("login")) {
			return login(SNSP.SNSPUser.parseFrom(in));
		}
		Member v = viewer(request.getHeader());
		if (uri.equals("active-users")) {
			SNSP.SNSPSimpleUsers.Builder b = SNSP.SNSPSimpleUsers.newBuilder();
			if (v.account.child) {
				for (Member r : v.account.relatives.values()) {
					if (r.activated) {
						b.addUsers(simpleUser(r));
					}
				}
			}
			return b.build();
		} else if (uri.equals("logout")) {
			v.session = null;
			return null;
		} else if (uri.equals("keep-alive")) {
			return SNSP.SNSPString.getDefaultInstance();
		} else if (uri.equals("room-create")) {
			return room(v, roomCreate(v, SNSP.SNSPRoomMaterial.parseFrom(in)));
		} else if (uri.equals("room")) {
			return room(v, findRoom(SNSP.SNSPRoom.parseFrom(in).getRoomId()));
		} else if (uri.equals("message-add")) {
			SNSP.SNSPMessage req = SNSP.SNSPMessage.parseFrom(in);
			Room r = findRoom(req.getRoomId());
			SNSP.SNSPMessage msg = message(v, r.id, 1, req.getMaterialType(), req.getContent(),
					req.getAttachmentFileKeyOrUrlsList()).build();
			Set<Member> to = new LinkedHashSet<Member>();
			for (Member m : roomMembers(r)) {
				to.addAll(family(m));
			}
			to.remove(v);
			deliver(msg, to);
			return msg;
		} else if (uri.equals("sync-messages-by-conversation-ids")) {
			SNSP.SNSPMessages.Builder b = SNSP.SNSPMessages.newBuilder();
			for (Map.Entry<Long, SNSP.SNSPMessage> e : v.queue.entrySet()) {
				if (v.handedOut.add(e.getKey())) {
					b.addMessages(e.getValue()).addSyncChunkId(e.getKey());
				}
			}
			return b.build();
		} else if (uri.equals("messages-sync-chunk-ack")) {
			for (Long chunk : SNSP.SNSPLongList.parseFrom(in).getValuesList()) {
				SNSP.SNSPMessage m = v.queue.remove(chunk);
				v.handedOut.remove(chunk);
				if (m != null) {
					v.messageLine = Math.max(v.messageLine, m.getMessageId());
				}
			}
			return SNSP.SNSPString.getDefaultInstance();
		} else if (uri.equals("message-read")) {
			long[] copy = noticeCopies.get(SNSP.SNSPMessage.parseFrom(in).getMessageId());
			if (copy != null && copy[1] == v.principal().id && notices.get(copy[0]).read.add((int) copy[1])) {
				notices.get(copy[0]).seq = ++noticeSeq;
			}
			return null;
		} else if (uri.equals("file-upload-token")) {
			return token(SNSP.SNSPString.parseFrom(in).getValue());
		} else if (uri.equals("file-upload-token-list")) {
			SNSP.SNSPFileTokenResultList.Builder b = SNSP.SNSPFileTokenResultList.newBuilder();
			for (String name : SNSP.SNSPStringList.parseFrom(in).getValuesList()) {
				b.addValues(token(name));
			}
			return b.build();
		} else if (uri.equals("file-download-url")) {
			String value = SNSP.SNSPString.parseFrom(in).getValue();
			int q = value.indexOf('?');
			String key = q < 0 ? value : value.substring(0, q);
			return string(key.startsWith("http") ? value : url(key) + (q < 0 ? "" : value.substring(q)));
		} else if (uri.equals("notice-add")) {
			return notice(noticeAdd(v, SNSP.SNSPNotice.parseFrom(in)));
		} else if (uri.equals("notices2")) {
			return notices(v, SNSP.SNSPNotices.parseFrom(in).getBoundaryLine());
		} else if (uri.equals("contacts")) {
			return contacts(v);
		} else if (uri.equals("clazz-members")) {
			SNSP.SNSPMemories.Builder b = SNSP.SNSPMemories.newBuilder();
			for (Member m : clazzMembers(SNSP.SNSPClazz.parseFrom(in).getId())) {
				b.addMemories(memory(v, m));
			}
			return b.build();
		} else if (uri.equals("memory")) {
			return memory(v, findMember(SNSP.SNSPMemory.parseFrom(in).getMemoryId())).build();
		} else if (uri.equals("follow") || uri.equals("unfollow")) {
			Member m = findMember(SNSP.SNSPMemory.parseFrom(in).getMemoryId());
			if (uri.equals("follow")) {
				v.follows.add(m.id);
			} else {
				v.follows.remove(m.id);
			}
			return memory(v, m).build();
		} else if (uri.equals("batch-follow")) {
			for (Integer id : SNSP.SNSPTargetMemoryIds.parseFrom(in).getMemoryIdsList()) {
				v.follows.add(findMember(id).id);
			}
			return null;
		} else if (uri.equals("contact-search")) {
			String name = SNSP.SNSPMemory.parseFrom(in).getName();
			SNSP.SNSPMemories.Builder b = SNSP.SNSPMemories.newBuilder();
			for (Member m : members.values()) {
				if (name.length() > 0 && m.child == null && m.name.contains(name)) {
					b.addMemories(memory(v, m));
				}
			}
			return b.build();
		} else if (uri.equals("profile-password")) {
			SNSP.SNSPPasswordModification req = SNSP.SNSPPasswordModification.parseFrom(in);
			if (!v.account.password.equals(req.getOldPassword())) {
				throw new Fault(SNSP.ResponseStatus.EXCEPTION, "current password wrong");
			}
			v.account.password = req.getNewPassword();
			return null;
		} else if (uri.equals("profile-signature")) {
			v.signature = SNSP.SNSPMemory.parseFrom(in).getSignature();
			return null;
		} else if (uri.equals("profile-picture")) {
			v.avatarKey = SNSP.SNSPString.parseFrom(in).getValue();
			return simpleUser(v);
		} else if (uri.equals("profile-visible")) {
			v.policy = SNSP.SNSPMemory.parseFrom(in).getPolicy().getNumber();
			return null;
		} else if (uri.equals("post-add")) {
			return post(v, postAdd(v, SNSP.SNSPPost.parseFrom(in)));
		} else if (uri.equals("post-find")) {
			Post root = posts.get(SNSP.SNSPPost.parseFrom(in).getPostId());
			if (root == null) {
				throw new Fault(SNSP.ResponseStatus.EXCEPTION, "post not found");
			}
			List<Post> list = new ArrayList<Post>();
			list.add(root);
			for (Post p : posts.values()) {
				if (p.replyId == root.id) {
					list.add(p);
				}
			}
			return posts(v, list);
		} else if (uri.equals("moments")) {
			List<Post> list = new ArrayList<Post>();
			for (Post p : posts.values()) {
				Member author = members.get(p.userId);
				if (p.replyId == 0 && (author == v || v.follows.contains(author.id)
						&& author.policy == SNSP.SNSPMemoryPolicy.kPublic.getNumber())) {
					list.add(0, p);
				}
			}
			return posts(v, list);
		} else if (uri.equals("favorites")) {
			SNSP.SNSPFavorites.Builder b = SNSP.SNSPFavorites.newBuilder();
			Set<Integer> users = new LinkedHashSet<Integer>();
			for (Map.Entry<Long, Long> e : v.favorites.entrySet()) {
				Post p = posts.get(e.getKey());
				b.addFavorites(0, SNSP.SNSPFavorite.newBuilder().setPost(post(v, p)).setCreateTime(e.getValue()));
				users.add(p.userId);
			}
			for (Integer id : users) {
				b.addUsers(simpleUser(members.get(id)));
			}
			return b.build();
		} else if (uri.equals("favorite-add")) {
			long id = SNSP.SNSPPost.parseFrom(in).getPostId();
			if (!posts.containsKey(id)) {
				throw new Fault(SNSP.ResponseStatus.EXCEPTION, "post not found");
			}
			if (!v.favorites.containsKey(id)) {
				v.favorites.put(id, System.currentTimeMillis());
			}
			return null;
		}
		throw new Fault(SNSP.ResponseStatus.EXCEPTION, "unknown uri " + uri);
	}

	/** The memory whose current session the header's auth key is; KICKOFF otherwise. */
	private Member viewer(SNSP.Header header) throws Fault {
		Member m = sessions.get(header.getAuthKey());
		if (m == null || !header.getAuthKey().equals(m.session)) {
			throw new Fault(SNSP.ResponseStatus.KICKOFF, "not logged in");
		}
		return m;
	}

	private SNSP.SNSPMemory login(SNSP.SNSPUser user) throws Fault {
		Account a = accounts.get(user.getLoginName());
		if (a == null || !a.password.equals(user.getPassword())) {
			throw new Fault(SNSP.ResponseStatus.EXCEPTION, "wrong login name or password");
		}
		Member m = a.self;
		int type = user.getRelativeType().getNumber();
		if (a.child && type > 1) {
			m = a.relatives.get(type);
			if (m == null) {
				m = newRelative(a.self, nextMemory, type);
			}
		}
		m.session = newSecret();
		m.handedOut.clear(); // a new session gets what the old one never acked
		m.activated = true;
		sessions.put(m.session, m);
		SNSP.SNSPMemory.Builder b = memory(m, m).setAuthKey(m.session)
				.setMessageBoundaryLine(m.messageLine).setNoticeBoundaryLine(m.noticeLine)
				.setSubChannel(settings.channelPrefix + m.id).setSubServerHost(settings.mqttHost)
				.setSubServerPort(String.valueOf(settings.mqttPort))
				.setSubUsername(settings.mqttUser).setSubPassword(settings.mqttPassword);
		for (Integer p : m.permissions) {
			b.addPermission(SNSP.SNSPPermission.forNumber(p));
		}
		return b.build();
	}

	private Member findMember(int id) throws Fault {
		Member m = members.get(id);
		if (m == null) {
			throw new Fault(SNSP.ResponseStatus.EXCEPTION, "memory not found");
		}
		return m;
	}

	/** A memory and, for a child, the relatives' memories: all who read what is sent to it. */
	private List<Member> family(Member m) {
		List<Member> list = new ArrayList<Member>();
		list.add(m);
		if (m.account.child && m.child == null) {
			list.addAll(m.account.relatives.values());
		}
		return list;
	}

	private List<Member> clazzMembers(int clazzId) {
		List<Member> list = new ArrayList<Member>();
		for (Member m : members.values()) {
			if (clazzId > 0 && m.child == null && m.clazzId == clazzId) {
				list.add(m);
			}
		}
		return list;
	}

	// ---------------------------------------------------------------- rooms and messages

	private Room findRoom(long id) throws Fault {
		Room r = rooms.get(id);
		if (r == null) {
			throw new Fault(SNSP.ResponseStatus.EXCEPTION, "room not found");
		}
		return r;
	}

	/** The room of that kind and target, made on first use; the same room on later calls. */
	private Room roomOf(int kind, int a, int b, int clazzId) {
		for (Room r : rooms.values()) {
			if (r.kind == kind && r.a == a && r.b == b && r.clazzId == clazzId) {
				return r;
			}
		}
		Room r = new Room();
		r.id = nextRoom++;
		r.kind = kind;
		r.a = a;
		r.b = b;
		r.clazzId = clazzId;
		rooms.put(r.id, r);
		return r;
	}

	private Room pair(Member x, Member y) {
		int a = x.principal().id, b = y.principal().id;
		return roomOf(PAIR, Math.min(a, b), Math.max(a, b), 0);
	}

	private Room roomCreate(Member v, SNSP.SNSPRoomMaterial req) throws Fault {
		if (req.getTeacherRoom()) {
			return roomOf(TEACHER, 0, 0, 0);
		} else if (req.getTargetClazzId() > 0) {
			if (!clazzes.containsKey(req.getTargetClazzId())) {
				throw new Fault(SNSP.ResponseStatus.EXCEPTION, "class not found");
			}
			return roomOf(CLAZZ, 0, 0, req.getTargetClazzId());
		}
		return pair(v, findMember(req.getTargetMemoryId()));
	}

	private List<Member> roomMembers(Room r) {
		List<Member> list = new ArrayList<Member>();
		if (r.kind == PAIR) {
			list.add(members.get(r.a));
			list.add(members.get(r.b));
		} else if (r.kind == CLAZZ) {
			list.addAll(clazzMembers(r.clazzId));
		} else if (r.kind == TEACHER) {
			for (Member m : members.values()) {
				if (m.staff) {
					list.add(m);
				}
			}
		} else {
			list.add(members.get(r.a));
		}
		return list;
	}

	/** The room as the viewer sees it: a pair room is named after and targets the other side. */
	private SNSP.SNSPRoom room(Member v, Room r) {
		SNSP.SNSPRoom.Builder b = SNSP.SNSPRoom.newBuilder().setRoomId(r.id);
		if (r.kind == PAIR) {
			Member other = members.get(r.a == v.principal().id ? r.b : r.a);
			b.setTargetMemoryId(other.id).setRoomName(other.name);
		} else if (r.kind == CLAZZ) {
			b.setTargetClazzId(r.clazzId).setRoomName(clazzes.get(r.clazzId));
		} else {
			b.setRoomName(r.kind == TEACHER ? staffGroup : settings.cardRoomName);
		}
		for (Member m : roomMembers(r)) {
			b.addMemories(memory(v, m));
		}
		return b.build();
	}

	/**
	 * A new message from the sender. It names the sender's principal and relative type, so a
	 * relative's message shows as the child's with the relation. Images carry the key and a
	 * thumbnail URL, audio an absolute URL, other material the content.
	 */
	private SNSP.SNSPMessage.Builder message(Member sender, long roomId, int messageType,
			SNSP.SNSPMaterialType material, ByteString content, List<String> keys) {
		SNSP.SNSPMessage.Builder b = SNSP.SNSPMessage.newBuilder().setMessageId(nextMessage++).setRoomId(roomId)
				.setMemoryId(sender.principal().id).setMaterialType(material)
				.setRelativeType(SNSP.SNSPRelativeType.forNumber(sender.relativeType))
				.setMessageType(SNSP.SNSPMessageType.forNumber(messageType))
				.setCreateTime(System.currentTimeMillis());
		b.addAllAttachmentFileKeyOrUrls(attachments(material, keys, false)).addAllMiniAttachmentFileUrls(attachments(material, keys, true));
		if (!isFile(material)) {
			b.setContent(content);
		}
		return b;
	}

	private static boolean isFile(SNSP.SNSPMaterialType material) {
		return material == SNSP.SNSPMaterialType.kImageMessage || material == SNSP.SNSPMaterialType.kAudio;
	}

	/** The attachments (an image's key, an audio's URL) or, with mini, the URLs of the files. */
	private List<String> attachments(SNSP.SNSPMaterialType material, List<String> keys, boolean mini) {
		List<String> list = new ArrayList<String>();
		for (String key : isFile(material) ? keys : new ArrayList<String>()) {
			String url = key.startsWith("http") ? key : url(key);
			list.add(mini || material == SNSP.SNSPMaterialType.kAudio ? url : key);
		}
		return list;
	}

	/** Queues the message for each recipient and publishes "msg:<room id>" on their channels. */
	private void deliver(SNSP.SNSPMessage msg, Collection<Member> to) {
		for (Member m : to) {
			m.queue.put(nextChunk++, msg);
			trigger.publish(settings.channelPrefix + m.id, "msg:" + msg.getRoomId());
		}
	}

	/** A card-swipe record (messageType 3, JSON content) for a child and its relatives. */
	synchronized long cardRecord(int childMemoryId, String json) throws Fault {
		Member child = findMember(childMemoryId).principal();
		SNSP.SNSPMessage msg = message(child, roomOf(CARD, child.id, 0, 0).id, 3, SNSP.SNSPMaterialType.kMessage,
				ByteString.copyFromUtf8(json), new ArrayList<String>()).build();
		deliver(msg, family(child));
		return msg.getMessageId();
	}

	// ---------------------------------------------------------------- notices

	/**
	 * Expands the classes to their members, sends each addressed memory (and a child's relatives)
	 * a messageType 2 copy in the pair room with the sender, and keeps the notice for receipts.
	 */
	private Notice noticeAdd(Member v, SNSP.SNSPNotice req) throws Fault {
		Notice n = new Notice();
		n.id = nextNotice++;
		n.time = System.currentTimeMillis();
		n.seq = ++noticeSeq;
		n.sender = v;
		n.material = req.getMaterialType();
		n.content = req.getContent();
		n.keys = new ArrayList<String>(req.getAttachmentFileKeyOrUrlsList());
		n.clazzIds.addAll(req.getClazzIdsList());
		for (Integer id : req.getMemoryIdsList()) {
			n.addressed.add(findMember(id).principal().id);
		}
		for (Integer clazzId : req.getClazzIdsList()) {
			for (Member m : clazzMembers(clazzId)) {
				n.addressed.add(m.id);
			}
		}
		n.addressed.remove(v.principal().id);
		notices.put(n.id, n);
		for (Integer id : n.addressed) {
			Member to = members.get(id);
			SNSP.SNSPMessage msg = message(v, pair(v, to).id, 2, n.material, n.content, n.keys).build();
			noticeCopies.put(msg.getMessageId(), new long[] { n.id, id });
			List<Member> family = family(to);
			family.remove(v);
			deliver(msg, family);
		}
		return n;
	}

	private SNSP.SNSPNotice notice(Notice n) {
		SNSP.SNSPNotice.Builder b = SNSP.SNSPNotice.newBuilder().setNoticeId(n.id).setMemoryId(n.sender.id)
				.setCreateTime(n.time).setMaterialType(n.material).addAllMemoryIds(n.addressed)
				.addAllClazzIds(n.clazzIds).addAllReadMemoryIds(n.read);
		for (Integer id : n.addressed) {
			if (!n.read.contains(id)) {
				b.addUnreadMemoryIds(id);
			}
		}
		b.addAllAttachmentFileKeyOrUrls(attachments(n.material, n.keys, false))
				.addAllMiniAttachmentFileUrls(attachments(n.material, n.keys, true));
		if (!isFile(n.material)) {
			b.setContent(n.content);
		}
		return b.build();
	}

	/** The viewer's sent and received notices changed after the boundary, and the new boundary. */
	private SNSP.SNSPNotices notices(Member v, long boundary) {
		SNSP.SNSPNotices.Builder b = SNSP.SNSPNotices.newBuilder();
		long line = boundary;
		for (Notice n : notices.values()) {
			if (n.seq > boundary && (n.sender.principal() == v.principal() || n.addressed.contains(v.principal().id))) {
				b.addNotices(notice(n));
				line = Math.max(line, n.seq);
			}
		}
		v.noticeLine = line;
		return b.setBoundaryLine(line).build();
	}

	// ---------------------------------------------------------------- contacts and profiles

	private SNSP.SNSPContacts contacts(Member v) {
		SNSP.SNSPContacts.Builder b = SNSP.SNSPContacts.newBuilder();
		int own = v.principal().clazzId;
		if (clazzes.containsKey(own)) {
			b.setMyClazzes(clazz(own));
		}
		boolean all = v.permissions.contains(SNSP.SNSPPermission.NOTICE_SEND_TO_CLAZZGROUP_MEMBERS.getNumber());
		for (Integer id : clazzes.keySet()) {
			if (all || id == own) {
				b.addGroupClazzes(clazz(id));
			}
		}
		for (Member m : members.values()) {
			if (m.staff) {
				b.addGroupMembers(memory(v, m));
			}
		}
		return b.build();
	}

	private SNSP.SNSPClazz clazz(int id) {
		return SNSP.SNSPClazz.newBuilder().setId(id).setName(clazzes.get(id))
				.setMemberCount(clazzMembers(id).size()).build();
	}

	/** The profile of m as the viewer sees it. */
	private SNSP.SNSPMemory.Builder memory(Member v, Member m) {
		SNSP.SNSPMemory.Builder b = SNSP.SNSPMemory.newBuilder().setMemoryId(m.id).setName(m.name)
				.setSex(sex(m)).setSignature(m.signature).setProfileTitle(m.title)
				.setOrganizationName(organization).setIsChild(m.account.child)
				.setIsFollowed(v.follows.contains(m.id)).setActivated(m.activated)
				.setLoggedOnRecently(m.session != null).setClazzId(m.principal().clazzId)
				.setPolicy(SNSP.SNSPMemoryPolicy.forNumber(m.policy));
		if (m.staff) {
			b.setGroupName(staffGroup);
		}
		if (m.avatarKey != null) {
			b.setAvatarFileKey(m.avatarKey).setMiniAvatarUrl(url(m.avatarKey));
		}
		if (m.region.length() > 0) {
			b.addPairs(SNSP.SNSPPair.newBuilder().setKey(REGION).setValue(m.region));
		}
		return b;
	}

	private SNSP.SNSPSimpleUser simpleUser(Member m) {
		SNSP.SNSPSimpleUser.Builder b = SNSP.SNSPSimpleUser.newBuilder().setUserId(m.id).setName(m.name)
				.setSex(sex(m)).setRelativeType(SNSP.SNSPRelativeType.forNumber(m.relativeType));
		if (m.avatarKey != null) {
			b.setAvatarFileKey(m.avatarKey).setMiniAvatarUrl(url(m.avatarKey));
		}
		return b.build();
	}

	private static SNSP.SNSPSex sex(Member m) {
		SNSP.SNSPSex s = SNSP.SNSPSex.forNumber(m.sex);
		return s == null ? SNSP.SNSPSex.kUnknown : s;
	}

	// ---------------------------------------------------------------- posts

	/**
	 * A post (with pictures, the upload keys of its multimedias), a comment (reply with content) or
	 * a praise (reply with a praise count).
	 */
	private Post postAdd(Member v, SNSP.SNSPPost req) throws Fault {
		Post root = null;
		if (req.getReplyPostId() != 0) {
			root = posts.get(req.getReplyPostId());
			if (root == null) {
				throw new Fault(SNSP.ResponseStatus.EXCEPTION, "post not found");
			}
		}
		Post p = new Post();
		p.id = nextPost++;
		p.replyId = req.getReplyPostId();
		p.userId = v.id;
		p.content = req.getContent();
		p.praise = req.getPraiseCount();
		p.material = req.getMaterialType();
		p.keys = new ArrayList<String>();
		for (SNSP.SNSPMultimedia m : req.getMultimediasList()) {
			p.keys.add(m.getFileKeyOrUrl());
		}
		p.time = System.currentTimeMillis();
		posts.put(p.id, p);
		if (root != null && p.praise > 0) {
			root.praise += p.praise;
		}
		return p;
	}

	private SNSP.SNSPPost post(Member v, Post p) {
		SNSP.SNSPPost.Builder b = SNSP.SNSPPost.newBuilder().setPostId(p.id).setReplyPostId(p.replyId)
				.setUserId(p.userId).setContent(p.content).setPraiseCount(p.praise).setCreateTime(p.time)
				.setMaterialType(p.material).setIsFavorite(v.favorites.containsKey(p.id))
				.setIsPublic(members.get(p.userId).policy == SNSP.SNSPMemoryPolicy.kPublic.getNumber());
		if (p.replyId != 0) {
			b.setReplyUserId(posts.get(p.replyId).userId);
		}
		List<String> urls = attachments(p.material, p.keys, true);
		for (int i = 0; i < urls.size(); i++) {
			b.addMultimedias(SNSP.SNSPMultimedia.newBuilder().setMaterialType(p.material)
					.setFileKeyOrUrl(p.keys.get(i)).setMiniFileUrl(urls.get(i)));
		}
		return b.build();
	}

	private SNSP.SNSPPosts posts(Member v, List<Post> list) {
		SNSP.SNSPPosts.Builder b = SNSP.SNSPPosts.newBuilder();
		Set<Integer> users = new LinkedHashSet<Integer>();
		for (Post p : list) {
			b.addPosts(post(v, p));
			users.add(p.userId);
		}
		for (Integer id : users) {
			b.addUsers(simpleUser(members.get(id)));
		}
		return b.build();
	}

	// ---------------------------------------------------------------- files

	/** An upload key made from the file name, and a token that allows that key only. */
	private SNSP.SNSPFileTokenResult token(String name) {
		String key = "f" + (nextFile++) + "_" + name.replaceAll("[^A-Za-z0-9._-]", "");
		String token = newSecret();
		tokens.put(token, key);
		return SNSP.SNSPFileTokenResult.newBuilder().setToken(token).setKey(key).build();
	}

	/** Stores an upload if the token was issued for that key. */
	synchronized boolean upload(String token, String key, byte[] data) {
		if (token == null || key == null || data == null || !key.equals(tokens.get(token))) {
			return false;
		}
		files.put(key, data);
		return true;
	}

	synchronized byte[] file(String key) {
		return files.get(key);
	}

	String url(String key) {
		return "http://" + settings.host + ":" + settings.httpPort + "/files/" + key;
	}

	private String newSecret() {
		return Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
	}

	private static SNSP.SNSPString string(String value) {
		return SNSP.SNSPString.newBuilder().setValue(value).build();
	}
}
