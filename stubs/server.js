// Stub: a small working replacement of the chat server that the library (MLParrot) talks to.
// REST on the plain http module and socket.io 2 (namespace /chat) on the same port; all state lives
// in memory and every answer is computed from what was sent. Phone-code and oauth sign-in are plain
// stand-ins that accept. Start: `npm ci --prefix stubs`, then `node stubs/server.js`.
'use strict';

const http = require('http');
const fs = require('fs');
const path = require('path');
const crypto = require('crypto');
const socketio = require('socket.io');

const PORT = Number(process.env.PORT || 3000);
const HOST = '127.0.0.1';
const UPLOADS = path.join(__dirname, 'uploads');

const ILLEGAL_PARAMS = 5001, AUTH_ERROR = 5003, OBJECT_NOT_FOUND = 5004, PARAMS_ERROR = 5005, UPLOAD_ERROR = 5006;
const TYPE_FRIEND = 0, TYPE_GROUP = 1, TYPE_ROOM = 2, TYPE_PASSENGER = 3, TYPE_STRANGER = 4;

class Failure extends Error {
  constructor(status, code, message) { super(message); this.status = status; this.code = code; }
}
const notFound = (what) => new Failure(404, OBJECT_NOT_FOUND, what + ' not found.');

// ---------------------------------------------------------------- state, one per app
const apps = new Map();
for (const pair of (process.env.PARROT_APPS || 'demo:demo-key').split(',')) {
  const i = pair.indexOf(':');
  apps.set(pair.slice(0, i), {
    key: pair.slice(i + 1), users: new Map(), groups: new Map(), rooms: new Map(), guests: new Map(),
    chats: new Map(), sockets: new Map(),
  });
}

const newId = () => crypto.randomBytes(12).toString('hex');
const md5 = (text) => crypto.createHash('md5').update(text, 'utf8').digest('hex');

function checkSign(appId, sign) {
  const app = apps.get(appId);
  const parts = String(sign || '').split(',');
  if (!app || parts.length !== 2 || md5(parts[1] + app.key) !== parts[0]) {
    throw new Failure(401, AUTH_ERROR, 'Unauthorized app or wrong sign.');
  }
  return app;
}

function ensureUser(app, id) {
  if (!app.users.has(id)) {
    app.users.set(id, { id, type: 0, installs: [], friends: new Map(), attributes: {} });
  }
  return app.users.get(id);
}

function getUser(app, id) {
  const user = app.users.get(id);
  if (!user) throw notFound('User');
  return user;
}

const isOnline = (app, id) => (app.sockets.get(id) || new Set()).size > 0;
const pairKey = (a, b) => [a, b].sort().join('\u0000');

function chat(app, key) {
  if (!app.chats.has(key)) app.chats.set(key, []);
  return app.chats.get(key);
}

// the latest messages before ts, at most limit, oldest first
function history(list, query) {
  const ts = Number(query.get('ts')) || Date.now() + 1;
  const limit = Number(query.get('limit')) || list.length;
  const before = list.filter((m) => m.ts < ts);
  return before.slice(Math.max(0, before.length - limit));
}

const latest = (list) => (list && list.length ? list[list.length - 1] : undefined);

// users that exchanged messages with id and are not its friends
function strangersOf(app, id) {
  const user = app.users.get(id);
  const peers = new Set();
  for (const [key, list] of app.chats) {
    const [a, b] = key.split('\u0000');
    if (!list.length || (a !== id && b !== id)) continue;
    const peer = a === id ? b : a;
    if (peer !== id && app.users.has(peer) && !(user && user.friends.has(peer))) peers.add(peer);
  }
  return [...peers];
}

const userJSON = (app, u) => ({ id: u.id, online: isOnline(app, u.id), type: u.type });

function groupJSON(app, g) {
  return { id: g.id, name: g.name, owner: g.owner, members: g.members, ts: g.ts, attributes: g.attributes,
    recent: latest(app.chats.get('group:' + g.id)) };
}

const roomJSON = (r) => ({ id: r.id, name: r.name, members: r.members, ts: r.ts, attributes: r.attributes });

const memberOf = (g, id) => g.owner === id || g.members.includes(id);

// filter by field=value, sort by _sort ("-field" descending), then _skip and _limit
function search(items, query) {
  let out = items.filter((item) => [...query].every(([k, v]) => k.startsWith('_') || String(item[k]) === v));
  const sort = query.get('_sort');
  if (sort) {
    const desc = sort.startsWith('-'), field = desc ? sort.slice(1) : sort;
    out.sort((a, b) => (a[field] > b[field] ? 1 : a[field] < b[field] ? -1 : 0) * (desc ? -1 : 1));
  }
  const skip = Number(query.get('_skip')) || 0;
  const limit = Number(query.get('_limit')) || out.length;
  return out.slice(skip, skip + limit);
}

function membersOf(body) {
  if (!Array.isArray(body.members)) throw new Failure(400, PARAMS_ERROR, 'members must be an array.');
  return body.members.map(String);
}

function emitTo(app, id, event, data, except) {
  for (const socket of app.sockets.get(id) || []) if (socket !== except) socket.emit(event, data);
}

// ---------------------------------------------------------------- REST
function readBody(req) {
  return new Promise((resolve, reject) => {
    const chunks = [];
    req.on('data', (c) => chunks.push(c));
    req.on('end', () => resolve(Buffer.concat(chunks)));
    req.on('error', reject);
  });
}

function parseJSON(buffer) {
  if (!buffer.length) return {};
  try {
    return JSON.parse(buffer.toString('utf8'));
  } catch (e) {
    throw new Failure(400, ILLEGAL_PARAMS, 'Body is not JSON.');
  }
}

// the part named `name` of a multipart/form-data body
function multipartPart(req, buffer, name) {
  const match = /boundary=(?:"([^"]+)"|([^;]+))/.exec(req.headers['content-type'] || '');
  if (!match) return null;
  const boundary = Buffer.from('--' + (match[1] || match[2]));
  let start = buffer.indexOf(boundary);
  while (start !== -1) {
    const next = buffer.indexOf(boundary, start + boundary.length);
    if (next === -1) break;
    const part = buffer.slice(start + boundary.length + 2, next - 2);
    const headEnd = part.indexOf('\r\n\r\n');
    const head = part.slice(0, headEnd).toString('utf8');
    if (new RegExp('name="' + name + '"').test(head)) {
      const filename = (/filename="([^"]*)"/.exec(head) || [])[1] || 'attachment';
      return { filename, data: part.slice(headEnd + 4) };
    }
    start = next;
  }
  return null;
}

async function rest(req, res) {
  const url = new URL(req.url, 'http://' + HOST);
  const seg = url.pathname.split('/').filter(Boolean).map(decodeURIComponent);
  const q = url.searchParams;
  const m = req.method;

  if (m === 'GET' && seg[0] === 'attachment' && seg.length === 2) {
    const file = path.join(UPLOADS, path.basename(seg[1]));
    if (!fs.existsSync(file)) throw notFound('Attachment');
    return { raw: fs.readFileSync(file) };
  }

  const app = checkSign(req.headers['x-ml-appid'], req.headers['x-ml-request-sign']);
  const raw = await readBody(req);

  if (seg[0] === 'attachment' && m === 'POST') {
    const part = multipartPart(req, raw, 'attachment');
    if (!part) throw new Failure(400, UPLOAD_ERROR, 'No attachment part.');
    const name = newId() + '-' + path.basename(part.filename);
    fs.mkdirSync(UPLOADS, { recursive: true });
    fs.writeFileSync(path.join(UPLOADS, name), part.data);
    return [`http://${req.headers.host}/attachment/${encodeURIComponent(name)}`];
  }

  const body = parseJSON(raw);

  if (seg[0] === 'ctx') return ctx(app, seg.slice(1), m, q, body);
  if (seg[0] === 'groups' || seg[0] === 'rooms') return groupsOrRooms(app, seg[0], seg.slice(1), m, q, body);

  if (seg[0] === 'passengers') {
    if (seg.length === 1 && m === 'POST') {
      const id = body.id ? String(body.id) : newId();
      app.guests.set(id, Object.assign({}, app.guests.get(id), body, { id }));
      return { text: id };
    }
    const guest = app.guests.get(seg[1]);
    if (!guest) throw notFound('Guest');
    if (seg.length === 2 && m === 'GET') return guest;
    if (seg.length === 4 && seg[2] === 'chats' && m === 'GET') {
      return history(app.chats.get(pairKey(seg[1], seg[3])) || [], q);
    }
  }

  if (seg[0] === 'system' && seg.length === 2 && m === 'POST') {
    if (!app.users.has(seg[1]) && !app.guests.has(seg[1])) throw notFound('Receiver');
    emitTo(app, seg[1], 'sys', Object.assign({}, body, { ts: Date.now() }));
    return {};
  }
  throw notFound('Path');
}

function ctx(app, seg, m, q, body) {
  if (seg.length === 0 && m === 'GET') return search([...app.users.values()].map((u) => userJSON(app, u)), q);
  const user = getUser(app, seg[0]);
  const id = user.id;
  const [part, other, sub] = seg.slice(1);

  if (!part) {
    if (m === 'GET') {
      const owned = (map) => [...map.values()].filter((g) => memberOf(g, id)).map((g) => g.id);
      return { installs: user.installs, friends: [...user.friends.keys()], groups: owned(app.groups),
        rooms: owned(app.rooms), sessions: (app.sockets.get(id) || new Set()).size };
    }
    if (m === 'POST') {
      if (typeof body.type !== 'number') throw new Failure(400, PARAMS_ERROR, 'type must be a number.');
      user.type = body.type;
      return {};
    }
  }

  if (part === 'friends') {
    if (!other && m === 'GET') {
      return [...user.friends.keys()].map((f) => Object.assign(userJSON(app, ensureUser(app, f)),
        { recent: latest(app.chats.get(pairKey(id, f))) }));
    }
    if (other && !sub && m === 'POST') {
      if (other === id) throw new Failure(400, PARAMS_ERROR, 'A user cannot befriend itself.');
      const ts = Date.now();
      user.friends.set(other, ts);
      ensureUser(app, other).friends.set(id, ts);
      return { from: id, to: other, ts };
    }
    if (!user.friends.has(other)) throw notFound('Friend');
    if (!sub && m === 'GET') return { from: id, to: other, ts: user.friends.get(other), online: isOnline(app, other) };
    if (!sub && m === 'DELETE') {
      user.friends.delete(other);
      ensureUser(app, other).friends.delete(id);
      return {};
    }
    if (sub === 'chats' && m === 'GET') return history(app.chats.get(pairKey(id, other)) || [], q);
  }

  if (part === 'strangers') {
    const strangers = strangersOf(app, id);
    if (!other && m === 'GET') {
      return strangers.map((s) => ({ id: s, online: isOnline(app, s), recent: latest(app.chats.get(pairKey(id, s))) }));
    }
    if (!strangers.includes(other)) throw notFound('Stranger');
    if (!sub && m === 'GET') {
      const last = latest(app.chats.get(pairKey(id, other)));
      return { id: other, from: id, to: other, ts: last.ts, online: isOnline(app, other) };
    }
    if (sub === 'chats' && m === 'GET') return history(app.chats.get(pairKey(id, other)) || [], q);
  }

  if (part === 'groups' && m === 'GET') {
    return [...app.groups.values()].filter((g) => memberOf(g, id)).map((g) => groupJSON(app, g));
  }
  if (part === 'rooms' && m === 'GET') return [...app.rooms.values()].filter((r) => memberOf(r, id)).map(roomJSON);

  if (part === 'installs' && m === 'DELETE') {
    if (!Array.isArray(body)) throw new Failure(400, PARAMS_ERROR, 'Body must be an array of install ids.');
    user.installs = user.installs.filter((i) => !body.includes(i));
    return {};
  }

  if (part === 'attributes' && !other) return attributes(user, m, body);
  throw notFound('Path');
}

function attributes(target, m, body) {
  if (m === 'GET') return target.attributes;
  if (m === 'POST') Object.assign(target.attributes, body);
  else if (m === 'PUT') target.attributes = body;
  else if (m === 'DELETE') target.attributes = {};
  else throw notFound('Path');
  return {};
}

function groupsOrRooms(app, kind, seg, m, q, body) {
  const map = kind === 'groups' ? app.groups : app.rooms;
  const toJSON = kind === 'groups' ? (g) => groupJSON(app, g) : roomJSON;
  if (seg.length === 0) {
    if (m === 'GET') return search([...map.values()].map(toJSON), q);
    if (m === 'POST') {
      const item = { id: newId(), name: body.name, members: membersOf(body), ts: Date.now(), attributes: {} };
      if (kind === 'groups') item.owner = body.owner;
      map.set(item.id, item);
      return { text: item.id };
    }
  }
  const [id, part] = seg;
  // extras of a group are read and deleted through /rooms/{id}/attributes: the id alone selects
  const item = map.get(id) || (kind === 'rooms' && part === 'attributes' ? app.groups.get(id) : undefined);
  if (!item) throw notFound(kind === 'groups' ? 'Group' : 'Room');

  if (!part) {
    if (m === 'GET') return toJSON(item);
    if (m === 'DELETE') {
      map.delete(id);
      app.chats.delete('group:' + id);
      return {};
    }
    if (m === 'PUT') {
      if (body.name !== undefined) item.name = body.name;
      if (body.owner !== undefined && kind === 'groups') item.owner = body.owner;
      if (body.members !== undefined) item.members = membersOf(body);
      return {};
    }
  }
  if (part === 'members') {
    const members = membersOf(body);
    if (m === 'POST') {
      item.members = item.members.concat(members.filter((x) => !item.members.includes(x)));
      return {};
    }
    if (m === 'DELETE') {
      item.members = item.members.filter((x) => !members.includes(x));
      return {};
    }
  }
  if (part === 'attributes') return attributes(item, m, body);
  if (part === 'chats' && kind === 'groups' && m === 'GET') return history(app.chats.get('group:' + id) || [], q);
  throw notFound('Path');
}

const server = http.createServer((req, res) => {
  rest(req, res).then((result) => {
    if (result && result.raw) {
      res.writeHead(200, { 'Content-Type': 'application/octet-stream' });
      return res.end(result.raw);
    }
    if (result && typeof result.text === 'string') {
      res.writeHead(200, { 'Content-Type': 'text/plain; charset=utf-8' });
      return res.end(result.text);
    }
    res.writeHead(200, { 'Content-Type': 'application/json; charset=utf-8' });
    res.end(JSON.stringify(result));
  }).catch((e) => {
    const failure = e instanceof Failure ? e : new Failure(500, ILLEGAL_PARAMS, String(e.message || e));
    res.writeHead(failure.status, { 'Content-Type': 'application/json; charset=utf-8' });
    res.end(JSON.stringify({ errorCode: failure.code, errorMessage: failure.message }));
  });
});

// ---------------------------------------------------------------- socket.io, namespace /chat
const io = socketio(server);

function login(app, auth) {
  if (auth.client) {
    const user = ensureUser(app, String(auth.client));
    if (auth.install && !user.installs.includes(auth.install)) user.installs.push(auth.install);
    return user.id;
  }
  if (auth.username) {
    const user = app.users.get(String(auth.username));
    if (user && user.password !== undefined && user.password !== md5(String(auth.password))) {
      throw new Failure(401, AUTH_ERROR, 'Wrong username or password.');
    }
    ensureUser(app, String(auth.username)).password = md5(String(auth.password));
    return String(auth.username);
  }
  if (auth.phone) return ensureUser(app, String(auth.phone)).id;
  if (auth.oauth) {
    const data = auth.oauth;
    return ensureUser(app, String(data.id || data.uid || data.openid || 'oauth-' + md5(JSON.stringify(data)).slice(0, 12))).id;
  }
  if (auth.passenger) {
    const id = auth.passenger.id ? String(auth.passenger.id) : newId();
    app.guests.set(id, Object.assign({}, app.guests.get(id), auth.passenger, { id }));
    return id;
  }
  throw new Failure(400, ILLEGAL_PARAMS, 'No credentials given.');
}

// presence: "online"/"offline" to connected friends, "online_x"/"offline_x" to connected strangers
function presence(app, id, online) {
  const user = app.users.get(id);
  if (!user) return;
  for (const friend of user.friends.keys()) emitTo(app, friend, online ? 'online' : 'offline', id);
  for (const stranger of strangersOf(app, id)) emitTo(app, stranger, online ? 'online_x' : 'offline_x', id);
}

function say(app, id, socket, data) {
  const message = typeof data === 'string' ? JSON.parse(data) : data;
  const to = message.to || {};
  if (!to.id) throw new Failure(400, PARAMS_ERROR, 'Message has no receiver.');
  const ts = Date.now();
  const stored = { speaker: id, ts, content: message.content, remark: message.remark };
  const out = (from) => ({ from, to, content: message.content, push: message.push, remark: message.remark, ts });
  let receivers;
  let from;
  if (to.type === TYPE_GROUP || to.type === TYPE_ROOM) {
    const group = (to.type === TYPE_GROUP ? app.groups : app.rooms).get(to.id);
    if (!group) throw notFound(to.type === TYPE_GROUP ? 'Group' : 'Room');
    if (to.type === TYPE_GROUP) chat(app, 'group:' + group.id).push(stored);
    receivers = [...new Set([group.owner, ...group.members])].filter((r) => r && r !== id);
    from = { id, type: to.type, gid: group.id };
  } else {
    chat(app, pairKey(id, to.id)).push(stored);
    receivers = [to.id];
    const receiver = app.users.get(to.id);
    from = { id, type: app.guests.has(id) ? TYPE_PASSENGER : receiver && receiver.friends.has(id) ? TYPE_FRIEND : TYPE_STRANGER };
  }
  for (const r of receivers) emitTo(app, r, 'message', out(from));
  emitTo(app, id, 'yourself', out({ id, type: from.type, gid: from.gid }), socket);
  return { ts };
}

io.of('/chat').on('connection', (socket) => {
  let app;
  let id;
  try {
    const auth = JSON.parse(socket.handshake.query.auth || '{}');
    app = checkSign(auth.app, auth.sign);
    id = login(app, auth);
  } catch (e) {
    const failure = e instanceof Failure ? e : new Failure(400, ILLEGAL_PARAMS, 'Bad auth: ' + e.message);
    socket.emit('login', { success: false, error: { errorCode: failure.code, errorMessage: failure.message } });
    socket.disconnect(true);
    return;
  }
  if (!app.sockets.has(id)) app.sockets.set(id, new Set());
  const sockets = app.sockets.get(id);
  sockets.add(socket);
  if (sockets.size === 1) presence(app, id, true);
  socket.emit('login', { success: true, id });

  socket.on('say', (data, ack) => {
    let answer;
    try {
      answer = say(app, id, socket, data);
    } catch (e) {
      const failure = e instanceof Failure ? e : new Failure(400, ILLEGAL_PARAMS, String(e.message));
      answer = { errorCode: failure.code, errorMessage: failure.message };
    }
    if (typeof ack === 'function') ack(answer);
  });

  socket.on('disconnect', () => {
    sockets.delete(socket);
    if (sockets.size === 0) presence(app, id, false);
  });
});

server.listen(PORT, HOST, () => console.log(`chat server stub on http://${HOST}:${PORT} (apps: ${[...apps.keys()].join(', ')})`));
