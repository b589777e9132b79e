// Stands in for the app's servers: the three API hosts (api.backend.example,
// api.app-backend.example, api.chat-backend.example), the socket.io chat server, Google's geocode
// and places web services and the image URLs, written from this app's callers (app/net/task,
// app/model and the socket listeners). One process, one store; routing is on method and path only.
//
// Environment: PORT (443), BIND (127.0.0.1), RUN_DIR (./run: key, certificate, trust store, hosts
// file), DATA_FILE (optional JSON file the store is kept in), TOKEN_TTL (access token seconds, 3600).
'use strict';

const fs = require('fs');
const path = require('path');
const https = require('https');
const crypto = require('crypto');
const zlib = require('zlib');
const querystring = require('querystring');
const { execFileSync } = require('child_process');

const PORT = Number(process.env.PORT) || 443;
const BIND = process.env.BIND || '127.0.0.1';
const RUN_DIR = path.resolve(process.env.RUN_DIR || path.join(__dirname, 'run'));
const DATA_FILE = process.env.DATA_FILE ? path.resolve(process.env.DATA_FILE) : '';
const TOKEN_TTL = Number(process.env.TOKEN_TTL) || 3600;
const HOSTS = ['api.backend.example', 'api.app-backend.example', 'api.chat-backend.example', 'maps.googleapis.com'];
const STORE_PASS = 'changeit';
const ORIGIN = 'https://api.app-backend.example' + (PORT === 443 ? '' : ':' + PORT);
const MAX_IMAGES = 6;
const DAY = 24 * 3600 * 1000;
const SUPER_LIKES_PER_DAY = { premium: 5, other: 1 };

const data = (name) => JSON.parse(fs.readFileSync(path.join(__dirname, 'data', name), 'utf8'));
const GAZ = data('gazetteer.json');
const PLANS = data('plans.json');
const REASONS = data('reasons.json');

// ---------------------------------------------------------------------------------------------
// Certificate, Java trust store and hosts file, made at start when missing.

function ensureCertificate() {
    fs.mkdirSync(RUN_DIR, { recursive: true });
    const key = path.join(RUN_DIR, 'key.pem');
    const cert = path.join(RUN_DIR, 'cert.pem');
    const trust = path.join(RUN_DIR, 'truststore.p12');
    const lock = path.join(RUN_DIR, '.making-certificate');
    const made = () => [key, cert, trust].every((f) => fs.existsSync(f));
    // Two starts at once: one makes the files, the other waits for them (a lock older than a
    // minute is taken over).
    for (let t = 0; !made(); t++) {
        try { fs.closeSync(fs.openSync(lock, 'wx')); break; } catch (e) {
            if (Date.now() - fs.statSync(lock, { throwIfNoEntry: false })?.mtimeMs > 60e3) fs.rmSync(lock, { force: true });
            Atomics.wait(new Int32Array(new SharedArrayBuffer(4)), 0, 0, 200);
        }
    }
    if (!made()) {
        const tmp = fs.mkdtempSync(path.join(RUN_DIR, '.new-'));
        const san = HOSTS.map((h) => 'DNS:' + h).concat(['DNS:localhost', 'IP:' + BIND]).join(',');
        execFileSync('openssl', ['req', '-x509', '-newkey', 'rsa:2048', '-nodes', '-sha256', '-days', '825',
            '-keyout', path.join(tmp, 'key.pem'), '-out', path.join(tmp, 'cert.pem'),
            '-subj', '/CN=api.backend.example', '-addext', 'subjectAltName=' + san], { stdio: 'ignore' });
        execFileSync('keytool', ['-importcert', '-noprompt', '-alias', 'wanasa-backend-stub',
            '-file', path.join(tmp, 'cert.pem'), '-keystore', path.join(tmp, 'truststore.p12'),
            '-storetype', 'PKCS12', '-storepass', STORE_PASS], { stdio: 'ignore' });
        for (const f of ['key.pem', 'cert.pem', 'truststore.p12']) fs.renameSync(path.join(tmp, f), path.join(RUN_DIR, f));
        fs.rmSync(tmp, { recursive: true, force: true });
        fs.rmSync(lock, { force: true });
        console.log('made certificate and trust store in ' + RUN_DIR);
    }
    fs.writeFileSync(path.join(RUN_DIR, 'hosts'),
        '# Made by stubs/backend/server.js (stands in for the app\'s servers): -Djdk.net.hosts.file=\n' +
        BIND + ' localhost ' + HOSTS.join(' ') + '\n');
    return { key: fs.readFileSync(key), cert: fs.readFileSync(cert) };
}

// ---------------------------------------------------------------------------------------------
// The store.

let db = { users: {}, sessions: [], swipes: [], matches: [], messages: [], images: {}, reports: [],
    unmatches: [], resets: [], pushes: [] };
if (DATA_FILE && fs.existsSync(DATA_FILE)) db = Object.assign(db, JSON.parse(fs.readFileSync(DATA_FILE, 'utf8')));

let saveTimer = null;
function save() {
    if (!DATA_FILE || saveTimer) return;
    saveTimer = setTimeout(flush, 200);
}
function flush() {
    if (saveTimer) clearTimeout(saveTimer);
    saveTimer = null;
    if (!DATA_FILE) return;
    fs.writeFileSync(DATA_FILE + '.tmp', JSON.stringify(db));
    fs.renameSync(DATA_FILE + '.tmp', DATA_FILE);
}

const newId = () => crypto.randomBytes(12).toString('hex');
const newToken = () => crypto.randomBytes(32).toString('hex');
const nowIso = () => new Date().toISOString();
const same = (a, b) => String(a || '').toLowerCase() === String(b || '').toLowerCase();

class HttpError extends Error {
    constructor(status, message) { super(message); this.status = status; }
}
const fail = (status, message) => { throw new HttpError(status, message); };

function latLng(v) {
    let parts = Array.isArray(v) ? v : (typeof v === 'string' ? v.split(',') : null);
    if (!parts || parts.length < 2) return null;
    const lat = Number(String(parts[0]).trim()), lng = Number(String(parts[1]).trim());
    if (!isFinite(lat) || !isFinite(lng) || Math.abs(lat) > 90 || Math.abs(lng) > 180) return null;
    return [lat, lng];
}

function km(a, b) {
    const r = (d) => d * Math.PI / 180;
    const dLat = r(b[0] - a[0]), dLng = r(b[1] - a[1]);
    const h = Math.sin(dLat / 2) ** 2 + Math.cos(r(a[0])) * Math.cos(r(b[0])) * Math.sin(dLng / 2) ** 2;
    return 2 * 6371 * Math.asin(Math.sqrt(h));
}

const MONTHS = ['jan', 'feb', 'mar', 'apr', 'may', 'jun', 'jul', 'aug', 'sep', 'oct', 'nov', 'dec'];
// Sign-up sends "dd MMM yyyy", profile edits send ISO; both are kept as ISO at midnight UTC.
function birthDate(v) {
    const s = String(v || '').trim();
    let y, m, d, k;
    if ((k = /^(\d{4})-(\d{1,2})-(\d{1,2})/.exec(s))) [y, m, d] = [+k[1], +k[2], +k[3]];
    else if ((k = /^(\d{1,2})[ \-\/]([A-Za-z]{3})[A-Za-z]*[ \-\/,]+(\d{4})$/.exec(s))) {
        [d, m, y] = [+k[1], MONTHS.indexOf(k[2].toLowerCase()) + 1, +k[3]];
    } else if ((k = /^(\d{1,2})\/(\d{1,2})\/(\d{4})$/.exec(s))) [d, m, y] = [+k[1], +k[2], +k[3]];
    else return null;
    const t = new Date(Date.UTC(y, m - 1, d));
    if (!m || t.getUTCDate() !== d || t.getUTCMonth() !== m - 1 || t > new Date()) return null;
    return t.toISOString();
}

function ageOf(iso) {
    if (!iso) return null;
    const b = new Date(iso), n = new Date();
    let a = n.getUTCFullYear() - b.getUTCFullYear();
    if (n.getUTCMonth() < b.getUTCMonth() || (n.getUTCMonth() === b.getUTCMonth() && n.getUTCDate() < b.getUTCDate())) a--;
    return a;
}

function gender(v) {
    const s = String(v || '').trim().toLowerCase();
    if (s === 'male' || s === 'm') return 'Male';
    if (s === 'female' || s === 'f') return 'Female';
    return null;
}

const bool = (v) => v === true || v === 'true' || v === 1 || v === '1';

// ---- users, subscriptions and views

const subscribed = (u, type) => (u.subscriptions || []).some((s) => s.type === type && new Date(s.expires) > new Date());
const isPremium = (u) => subscribed(u, 'premium');
const isPlus = (u) => subscribed(u, 'plus');
const paying = (u) => isPremium(u) || isPlus(u);
// Where the deck is measured from: every active place of a paying member, else the user's own.
function heresOf(u) {
    const places = (paying(u) && !u.useDefaultLocation) ? (u.travel || []).filter((p) => p.active) : [];
    return places.length ? places.map((p) => p.location) : (u.location ? [u.location] : []);
}
// Where the distance shown to others is measured from: the first of those.
const hereOf = (u) => heresOf(u)[0];

function publicUser(u) {
    const o = { _id: u._id, firstName: u.firstName, lastName: u.lastName,
        nationality: u.nationality, gender: u.gender, about: u.about, images: u.images.slice(),
        profile: u.images[0] || '', isVerified: u.isVerified, premium: isPremium(u), plus: isPlus(u) };
    const hide = paying(u) ? u.privacy : { age: true, location: true };
    if (u.dateOfBirth && hide.age !== false) o.dateOfBirth = u.dateOfBirth;
    const here = hereOf(u);
    if (here && hide.location !== false) o.location = here;
    return o;
}

function selfUser(u, session, withTokens) {
    const o = publicUser(u);
    Object.assign(o, { username: u.username, email: u.email, gigyaID: u.gigyaID, isSocial: u.isSocial, useDefaultLocation: u.useDefaultLocation });
    if (u.dateOfBirth) o.dateOfBirth = u.dateOfBirth; else delete o.dateOfBirth;
    if (u.location) o.location = u.location; else delete o.location;
    if (session) {
        o.expires_in = Math.max(0, Math.round((session.expires - Date.now()) / 1000));
        if (withTokens) Object.assign(o, { access_token: session.access, refresh_token: session.refresh,
            socket_token: session.socket, refresh_token_header: session.refreshHeader });
    }
    return o;
}

function newSession(u) {
    const s = { sid: newId(), user: u._id, access: newToken(), refresh: newToken(), socket: newToken(),
        refreshHeader: newToken(), expires: Date.now() + TOKEN_TTL * 1000, created: nowIso() };
    db.sessions.push(s);
    return s;
}

function findUserByEmail(email) {
    return Object.values(db.users).find((u) => same(u.email, String(email || '').trim()));
}

function userOrFail(id) {
    const u = db.users[String(id || '')];
    if (!u) fail(404, 'No such user');
    return u;
}

function defaultSettings(g) {
    return { men: g !== 'Male', women: g !== 'Female', distance: 80, age: [18, 60] };
}

function dropImage(url) {
    const id = String(url || '').split('/').pop().split('.')[0];
    delete db.images[id];
}

function storeImage(owner, b64) {
    const raw = String(b64 || '').replace(/^data:[^,]*,/, '');
    const buf = Buffer.from(raw, 'base64');
    let mime = null;
    if (buf.length > 3 && buf[0] === 0xff && buf[1] === 0xd8 && buf[2] === 0xff) mime = 'image/jpeg';
    else if (buf.length > 8 && buf.readUInt32BE(0) === 0x89504e47) mime = 'image/png';
    else if (buf.length > 6 && buf.toString('latin1', 0, 4) === 'GIF8') mime = 'image/gif';
    else if (buf.length > 12 && buf.toString('latin1', 0, 4) === 'RIFF' && buf.toString('latin1', 8, 12) === 'WEBP') mime = 'image/webp';
    if (!mime) fail(400, 'The image is not a JPEG, PNG, GIF or WebP picture');
    const id = newId();
    db.images[id] = { owner, mime, data: buf.toString('base64'), date: nowIso() };
    return ORIGIN + '/images/' + id + '.' + mime.split('/')[1].replace('jpeg', 'jpg');
}

// ---- matches, rooms and messages

const matchOf = (a, b) => db.matches.find((m) => m.users.includes(a) && m.users.includes(b));
const matchesOf = (id) => db.matches.filter((m) => m.users.includes(id));
const otherOf = (m, id) => m.users[0] === id ? m.users[1] : m.users[0];
const reported = (a, b) => db.reports.some((r) => (r.from === a && r.user === b) || (r.from === b && r.user === a));

function removeMatch(m) {
    db.matches = db.matches.filter((x) => x !== m);
    db.messages = db.messages.filter((x) => x.roomName !== m.roomName);
}

// Whether both members have written in the room (the room JSON reports it; pictures are relayed either way).
const allowImage = (m) => m.users.every((id) => db.messages.some((x) => x.roomName === m.roomName && x.sender === id));

function messageJson(x) {
    return { messageID: x.messageID, message: x.message, date: x.date, sender: x.sender,
        target: x.target, roomName: x.roomName, type: x.type };
}

function superLikesToday(id) {
    const since = Date.now() - DAY;
    return db.swipes.filter((s) => s.from === id && s.kind === 'superlike' && new Date(s.date).getTime() > since);
}

function unreceivedSuperLikes(me) {
    return db.swipes.filter((s) => s.to === me._id && s.kind === 'superlike' && !s.received && db.users[s.from] &&
        !db.swipes.some((t) => t.from === me._id && t.to === s.from) && !reported(me._id, s.from));
}

function candidates(me) {
    const heres = heresOf(me);
    if (!heres.length) return [];
    const s = me.settings;
    const swiped = new Set(db.swipes.filter((x) => x.from === me._id).map((x) => x.to));
    unreceivedSuperLikes(me).forEach((x) => swiped.add(x.from));
    return Object.values(db.users).map((u) => {
        if (u._id === me._id || swiped.has(u._id) || matchOf(me._id, u._id) || reported(me._id, u._id)) return null;
        if (!((s.men && u.gender === 'Male') || (s.women && u.gender === 'Female'))) return null;
        const age = ageOf(u.dateOfBirth);
        if (age === null || age < s.age[0] || age > s.age[1]) return null;
        const there = hereOf(u);
        if (!there) return null;
        const d = Math.min(...heres.map((h) => km(h, there)));
        return d <= s.distance ? { u, d } : null;
    }).filter(Boolean).sort((a, b) => a.d - b.d).slice(0, 100).map((x) => publicUser(x.u));
}

// ---------------------------------------------------------------------------------------------
// Google web services from the gazetteer.

function components(p) {
    return [
        { long_name: p.name, short_name: p.name, types: ['locality', 'political'] },
        { long_name: p.admin1, short_name: p.admin1, types: ['administrative_area_level_1', 'political'] },
        { long_name: p.country, short_name: p.cc, types: ['country', 'political'] }];
}
const googlePlace = (p) => ({ place_id: p.id, name: p.name, formatted_address: p.name + ', ' + p.country,
    address_components: components(p), geometry: { location: { lat: p.lat, lng: p.lng } }, types: ['locality', 'political'] });

function geocode(q) {
    const at = latLng(q.latlng);
    if (!at) return { results: [], status: 'INVALID_REQUEST' };
    const near = GAZ.places.map((p) => ({ p, d: km(at, [p.lat, p.lng]) })).sort((a, b) => a.d - b.d)[0];
    if (!near || near.d > 500) return { results: [], status: 'ZERO_RESULTS' };
    return { results: [googlePlace(near.p)], status: 'OK' };
}

function autocomplete(q) {
    const input = String(q.input || '').trim().toLowerCase();
    if (!input) return { predictions: [], status: 'INVALID_REQUEST' };
    const score = (p) => {
        const name = p.name.toLowerCase(), full = (p.name + ' ' + p.admin1 + ' ' + p.country).toLowerCase();
        if (name.startsWith(input)) return 0;
        if (full.split(/[\s,\-]+/).some((w) => w.startsWith(input))) return 1;
        return (p.name + ', ' + p.country).toLowerCase().includes(input) ? 2 : -1;
    };
    const found = GAZ.places.map((p) => ({ p, s: score(p) })).filter((x) => x.s >= 0)
        .sort((a, b) => a.s - b.s || a.p.name.localeCompare(b.p.name)).slice(0, 5);
    return { predictions: found.map(({ p }) => ({ place_id: p.id, description: p.name + ', ' + p.country,
        structured_formatting: { main_text: p.name, secondary_text: p.country }, types: ['locality', 'political', 'geocode'] })),
        status: found.length ? 'OK' : 'ZERO_RESULTS' };
}

function details(q) {
    const p = GAZ.places.find((x) => x.id === (q.placeid || q.place_id));
    return p ? { result: googlePlace(p), status: 'OK' } : { status: 'NOT_FOUND' };
}

// ---------------------------------------------------------------------------------------------
// Generated pictures for the places, plans, benefits and reasons (/static/<name>.png).

const CRC = Array.from({ length: 256 }, (_, n) => {
    let c = n;
    for (let k = 0; k < 8; k++) c = c & 1 ? 0xedb88320 ^ (c >>> 1) : c >>> 1;
    return c >>> 0;
});
function crc32(buf) {
    let c = 0xffffffff;
    for (const b of buf) c = CRC[(c ^ b) & 0xff] ^ (c >>> 8);
    return (c ^ 0xffffffff) >>> 0;
}
function png(name) {
    const h = crypto.createHash('md5').update(name).digest();
    const w = 160, ht = 120, rows = [];
    for (let y = 0; y < ht; y++) {
        const row = Buffer.alloc(1 + w * 3);
        for (let x = 0; x < w; x++) {
            const f = 0.55 + 0.45 * (1 - y / ht);
            row[1 + x * 3] = h[0] * f; row[2 + x * 3] = h[1] * f; row[3 + x * 3] = h[2] * f;
        }
        rows.push(row);
    }
    const chunk = (type, body) => {
        const len = Buffer.alloc(4), crc = Buffer.alloc(4), tb = Buffer.concat([Buffer.from(type), body]);
        len.writeUInt32BE(body.length);
        crc.writeUInt32BE(crc32(tb));
        return Buffer.concat([len, tb, crc]);
    };
    const ihdr = Buffer.alloc(13);
    ihdr.writeUInt32BE(w, 0); ihdr.writeUInt32BE(ht, 4); ihdr[8] = 8; ihdr[9] = 2;
    return Buffer.concat([Buffer.from([0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a]), chunk('IHDR', ihdr),
        chunk('IDAT', zlib.deflateSync(Buffer.concat(rows))), chunk('IEND', Buffer.alloc(0))]);
}
const staticUrl = (name) => ORIGIN + '/static/' + encodeURIComponent(name) + '.png';
// Turns bare image names of the data files into URLs.
function withImages(v) {
    if (Array.isArray(v)) return v.map(withImages);
    if (v && typeof v === 'object') {
        const o = {};
        for (const [k, x] of Object.entries(v)) {
            if (k === '_comment') continue;
            o[k] = (k === 'image' && typeof x === 'string' && !/^https?:/.test(x)) ? staticUrl(x) : withImages(x);
        }
        return o;
    }
    return v;
}

function placeJson(p) {
    return { _id: p._id, name: p.name, country: p.country, image: p.image, active: !!p.active, location: p.location };
}

// ---------------------------------------------------------------------------------------------
// HTTP routes: "METHOD /path" -> handler(req) returning [status, body] or a body (200).

let io = null;
const toUser = (id, ev, payload) => io && io.to('u:' + id).emit(ev, payload);
const online = (id) => !!(io && io.sockets.adapter.rooms['u:' + id]);
function disconnectSessions(pred) {
    if (!io) return;
    for (const s of Object.values(io.sockets.connected)) if (pred(s)) s.disconnect(true);
}

const routes = {};
const route = (key, auth, fn) => { routes[key] = { auth, fn }; };

route('POST /user/authenticate', false, (req) => {
    const b = req.body;
    if (b.grant_type === 'refresh_token') {
        const header = String(req.headers.authorization || '').replace(/^(Bearer|Basic)\s+/i, '');
        const s = db.sessions.find((x) => x.refresh === b.refresh_token && x.refreshHeader === header);
        if (!s || !db.users[s.user] || (b.socket_token && b.socket_token !== s.socket)) fail(401, 'Invalid refresh token');
        // A new access token; the refresh and socket tokens live as long as the session, so a
        // connected socket and its reconnections keep working.
        Object.assign(s, { access: newToken(), expires: Date.now() + TOKEN_TTL * 1000 });
        return selfUser(db.users[s.user], s, true);
    }
    if (b.grant_type !== 'password') fail(400, 'Unsupported grant_type');
    const u = findUserByEmail(b.email);
    if (!u || !b.password || u.password !== b.password) fail(401, 'Wrong email or password');
    return selfUser(u, newSession(u), true);
});

route('POST /user', false, (req) => {
    const b = req.body;
    const email = String(b.email || '').trim();
    if (!/^[^@\s]+@[^@\s]+$/.test(email)) fail(400, 'A valid email is required');
    if (!b.password) fail(400, 'A password is required');
    if (!String(b.firstName || '').trim()) fail(400, 'A first name is required');
    if (findUserByEmail(email)) fail(409, 'This email is already registered');
    const g = gender(b.gender);
    const dob = b.dateOfBirth ? birthDate(b.dateOfBirth) : null;
    if (b.dateOfBirth && !dob) fail(400, 'Unreadable date of birth');
    if (dob && ageOf(dob) < 18) fail(400, 'Users must be 18 or older');
    const loc = latLng(b.location);
    const u = { _id: newId(), gigyaID: String(b.gigyaID || ''), username: email.split('@')[0], email,
        password: String(b.password), firstName: String(b.firstName).trim(), lastName: String(b.lastName || '').trim(),
        dateOfBirth: dob, nationality: String(b.nationality || ''), gender: g, about: '', images: [],
        location: loc && (loc[0] || loc[1]) ? loc : null, useDefaultLocation: true, isVerified: false,
        isSocial: bool(b.isSocial), settings: defaultSettings(g), privacy: { age: true, location: true },
        travel: [], subscriptions: [], created: nowIso() };
    db.users[u._id] = u;
    return selfUser(u, newSession(u), true);
});

route('POST /user/email/check', false, (req) => {
    if (!String(req.body.email || '').trim()) fail(400, 'An email is required');
    if (findUserByEmail(String(req.body.email).trim())) fail(409, 'This email is already registered');
    return {};
});

route('GET /user', true, (req) => selfUser(req.user, req.session));

route('PUT /user', true, (req) => {
    const b = req.body, u = req.user;
    for (const k of ['firstName', 'lastName']) if (typeof b[k] === 'string' && b[k].trim()) u[k] = b[k].trim();
    if (typeof b.about === 'string') u.about = b.about;
    if (typeof b.nationality === 'string' && b.nationality) u.nationality = b.nationality;
    if (typeof b.gigyaID === 'string' && b.gigyaID) u.gigyaID = b.gigyaID;
    if (b.gender) u.gender = gender(b.gender) || fail(400, 'gender is Male or Female');
    if (b.dateOfBirth) {
        const dob = birthDate(b.dateOfBirth) || fail(400, 'Unreadable date of birth');
        if (ageOf(dob) < 18) fail(400, 'Users must be 18 or older');
        u.dateOfBirth = dob;
    }
    return selfUser(u, req.session);
});

route('DELETE /user', true, (req) => {
    const id = req.user._id;
    matchesOf(id).forEach(removeMatch);
    db.swipes = db.swipes.filter((s) => s.from !== id && s.to !== id);
    db.sessions = db.sessions.filter((s) => s.user !== id);
    db.pushes = db.pushes.filter((p) => p.user !== id);
    for (const [k, img] of Object.entries(db.images)) if (img.owner === id) delete db.images[k];
    delete db.users[id];
    disconnectSessions((sock) => sock.uid === id);
    return {};
});

route('PUT /user/verify', true, (req) => { req.user.isVerified = true; return selfUser(req.user, req.session); });

route('PUT /user/logout', true, (req) => {
    db.sessions = db.sessions.filter((s) => s !== req.session);
    disconnectSessions((sock) => sock.token === req.session.socket);
    return {};
});

route('POST /user/password/forget', false, (req) => {
    const u = findUserByEmail(req.body.email);
    if (!u) fail(404, 'No account with this email');
    const live = db.resets.filter((r) => new Date(r.expires) > new Date() && r.user !== u._id);
    let pin;
    do pin = String(crypto.randomInt(0, 1e6)).padStart(6, '0'); while (live.some((r) => r.pin === pin));
    db.resets = live.concat([{ user: u._id, pin, expires: new Date(Date.now() + 3600e3).toISOString() }]);
    console.log('[password reset] PIN for ' + u.email + ': ' + pin + ' (valid one hour)');
    return {};
});

route('POST /user/password/reset', false, (req) => {
    const pin = String(req.body.token || '').trim();
    const r = db.resets.find((x) => x.pin === pin && new Date(x.expires) > new Date());
    if (!r || !db.users[r.user]) fail(400, 'Wrong or expired PIN');
    if (!req.body.password) fail(400, 'A password is required');
    db.users[r.user].password = String(req.body.password);
    db.resets = db.resets.filter((x) => x !== r);
    db.sessions = db.sessions.filter((s) => s.user !== r.user);
    disconnectSessions((sock) => sock.uid === r.user);
    return {};
});

route('PUT /user/password/change', true, (req) => {
    if (req.body.oldPassword !== req.user.password) fail(400, 'The old password is wrong');
    if (!req.body.password) fail(400, 'A password is required');
    req.user.password = String(req.body.password);
    return {};
});

route('PUT /user/image', true, (req) => {
    const u = req.user, list = Array.isArray(req.body.images) ? req.body.images : fail(400, 'images is a list');
    if (req.body.action === 'update') {
        for (const it of list.slice().sort((a, b) => a.index - b.index)) {
            const i = Number(it.index);
            if (!Number.isInteger(i) || i < 0 || i >= MAX_IMAGES) fail(400, 'index is 0 to ' + (MAX_IMAGES - 1));
            const url = storeImage(u._id, it.data);
            if (i < u.images.length) { dropImage(u.images[i]); u.images[i] = url; } else u.images.push(url);
        }
    } else if (req.body.action === 'sort') {
        const order = list.filter((it) => u.images.includes(it.image)).sort((a, b) => a.index - b.index).map((it) => it.image);
        u.images = [...new Set(order)].concat(u.images.filter((x) => !order.includes(x)));
    } else fail(400, 'action is update or sort');
    return selfUser(u, req.session);
});

route('DELETE /user/image', true, (req) => {
    const u = req.user;
    if (!u.images.includes(req.body.image)) fail(404, 'No such image');
    u.images = u.images.filter((x) => x !== req.body.image);
    dropImage(req.body.image);
    return selfUser(u, req.session);
});

route('PUT /user/location', true, (req) => {
    const loc = latLng(req.body.location) || fail(400, 'location is "lat,lng"');
    req.user.location = loc;
    return selfUser(req.user, req.session);
});

route('PUT /user/location/currentLocation', true, (req) => {
    if (req.body.useDefaultLocation === undefined) fail(400, 'useDefaultLocation is required');
    req.user.useDefaultLocation = bool(req.body.useDefaultLocation);
    return selfUser(req.user, req.session);
});

route('GET /user/location/travel', true, (req) => {
    const list = (req.user.travel || []).map(placeJson);
    return list.length ? list : [204, null];
});

route('PUT /user/location/travel', true, (req) => {
    const u = req.user;
    if (!paying(u)) fail(403, 'Travel is for Premium and Plus members');
    const list = Array.isArray(req.body) ? req.body : fail(400, 'The body is a list of places');
    let seenActive = false;
    u.travel = list.map((p) => {
        const loc = latLng(p.location) || fail(400, 'location is "lat,lng"');
        const name = String(p.name || '').trim() || fail(400, 'name is required');
        const old = (u.travel || []).find((x) => x.name === name && x.location[0] === loc[0] && x.location[1] === loc[1]);
        const known = GAZ.places.find((g) => same(g.name, name));
        const active = bool(p.active) && (isPlus(u) || !seenActive);
        seenActive = seenActive || active;
        return { _id: old ? old._id : newId(), name, country: String(p.country || (known ? known.country : '')),
            image: staticUrl(known ? known.id : 'place-' + name.toLowerCase()), active, location: loc };
    });
    return u.travel.map(placeJson);
});

route('GET /user/location/travel/shortcuts', true, () => GAZ.shortcuts.map((id) => GAZ.places.find((p) => p.id === id))
    .filter(Boolean).map((p) => ({ _id: p.id, name: p.name, country: p.country, image: staticUrl(p.id), active: false, location: [p.lat, p.lng] })));

route('GET /user/settings', true, (req) => req.user.settings);

route('PUT /user/settings', true, (req) => {
    const b = req.body, s = req.user.settings;
    if (b.men !== undefined) s.men = bool(b.men);
    if (b.women !== undefined) s.women = bool(b.women);
    if (b.distance !== undefined) {
        const d = Number(b.distance);
        if (!isFinite(d) || d <= 0) fail(400, 'distance is a number of km');
        s.distance = d;
    }
    if (Array.isArray(b.age)) {
        const [lo, hi] = [b.age[0] !== undefined ? Number(b.age[0]) : s.age[0], b.age[1] !== undefined ? Number(b.age[1]) : s.age[1]];
        if (!(lo >= 18) || !(hi >= lo)) fail(400, 'age is [min, max] from 18');
        s.age = [lo, hi];
    }
    return s;
});

route('GET /user/subscription/settings', true, (req) => req.user.privacy);

route('PUT /user/subscription/settings', true, (req) => {
    for (const k of ['age', 'location']) if (req.body[k] !== undefined) req.user.privacy[k] = bool(req.body[k]);
    return req.user.privacy;
});

route('GET /user/profiles', true, (req) => candidates(req.user));

route('GET /user/matches', true, (req) => matchesOf(req.user._id).map((m) => publicUser(db.users[otherOf(m, req.user._id)])));

route('GET /user/matches/unreceived', true, (req) => matchesOf(req.user._id).filter((m) => !m.received[req.user._id])
    .map((m) => publicUser(db.users[otherOf(m, req.user._id)])));

route('GET /user/superLikes/unreceived', true, (req) => unreceivedSuperLikes(req.user).map((s) => publicUser(db.users[s.from])));

route('PUT /user/matches/unMatch', true, (req) => {
    const me = req.user._id, b = req.body;
    const m = db.matches.find((x) => x.roomName === b.roomName && x.users.includes(me)) || (b.user && matchOf(me, b.user));
    if (!m) fail(404, 'No such match');
    removeMatch(m);
    db.unmatches.push({ from: me, user: otherOf(m, me), roomName: m.roomName, reason: String(b.reason || ''), date: nowIso() });
    return {};
});

route('GET /user/chatRooms', true, (req) => matchesOf(req.user._id).map((m) => {
    const last = db.messages.filter((x) => x.roomName === m.roomName).map((x) => x.date).sort().pop() || m.date;
    return { roomName: m.roomName, allowImage: allowImage(m), users: m.users.map((id) => publicUser(db.users[id])), last };
}).sort((a, b) => (a.last < b.last ? 1 : -1)).map(({ last, ...room }) => room));

route('GET /user/messages', true, (req) => {
    const rooms = {};
    for (const x of db.messages) if (x.target === req.user._id && !x.delivered) (rooms[x.roomName] = rooms[x.roomName] || []).push(messageJson(x));
    return Object.entries(rooms).map(([roomName, messages]) => ({ _id: roomName, messages }));
});

route('POST /user/report', true, (req) => {
    const target = userOrFail(req.body.user);
    if (target._id === req.user._id) fail(400, 'You cannot report yourself');
    if (!String(req.body.reason || '').trim()) fail(400, 'A reason is required');
    db.reports.push({ from: req.user._id, user: target._id, reason: String(req.body.reason), date: nowIso() });
    console.log('[report] ' + req.user.email + ' reported ' + target.email + ': ' + req.body.reason);
    return {};
});

route('GET /report/reasons', true, () => withImages(REASONS));

route('GET /user/packages', true, () => withImages(PLANS));

function subscribe(type) {
    return (req) => {
        const b = req.body, plan = PLANS.packages.find((p) => p.type === type);
        const price = plan.packages.find((p) => p.packageID === b.packageID) || fail(400, 'Unknown packageID for ' + type);
        const receipt = b.receipt && typeof b.receipt === 'object' ? b.receipt : fail(400, 'A store receipt is required');
        if (!receipt.data || !receipt.signature) fail(400, 'The receipt needs data and signature');
        let purchase;
        try { purchase = typeof receipt.data === 'string' ? JSON.parse(receipt.data) : receipt.data; } catch (e) { fail(400, 'Unreadable receipt data'); }
        if (purchase.productId !== price.androidPurchase) fail(400, 'The receipt is not for ' + price.androidPurchase);
        const token = purchase.purchaseToken || purchase.orderId || receipt.signature;
        const u = req.user, known = (u.subscriptions || []).find((s) => s.token === token);
        if (!known) {
            const start = new Date(purchase.purchaseTime || Date.now());
            const expires = new Date(start);
            expires.setUTCMonth(expires.getUTCMonth() + (Number(price.duration) || 1));
            u.subscriptions.push({ type, packageID: price.packageID, sku: price.androidPurchase, token,
                orderId: purchase.orderId || '', date: nowIso(), expires: expires.toISOString() });
        }
        return selfUser(u, req.session);
    };
}
route('PUT /user/subscribe/plus', true, subscribe('plus'));
route('PUT /user/subscribe/premium', true, subscribe('premium'));

route('PUT /user/notification', true, (req) => {
    const playerId = String(req.body.player_id || ''), deviceId = String(req.body.device_id || '');
    if (!playerId) fail(400, 'player_id is required');
    db.pushes = db.pushes.filter((p) => p.player_id !== playerId && !(deviceId && p.device_id === deviceId));
    db.pushes.push({ user: req.user._id, player_id: playerId, device_id: deviceId, date: nowIso() });
    return {};
});

route('GET /maps/api/geocode/json', false, (req) => geocode(req.query));
route('GET /maps/api/place/autocomplete/json', false, (req) => autocomplete(req.query));
route('GET /maps/api/place/details/json', false, (req) => details(req.query));
route('GET /health', false, () => ({ ok: true, users: Object.keys(db.users).length }));

function parseBody(raw, type) {
    const s = raw.toString('utf8').trim();
    if (!s) return {};
    if (/json/.test(type || '') || /^[\[{]/.test(s)) {
        try { return JSON.parse(s); } catch (e) { if (/json/.test(type || '')) fail(400, 'Unreadable JSON body'); }
    }
    return querystring.parse(s);
}

function send(res, status, body, type) {
    if (status === 204) return res.writeHead(204).end();
    const buf = Buffer.isBuffer(body) ? body : Buffer.from(body === null ? '' : JSON.stringify(body));
    res.writeHead(status, { 'Content-Type': type || 'application/json; charset=utf-8', 'Content-Length': buf.length });
    res.end(buf);
}

function handle(req, res) {
    const url = new URL(req.url, 'https://' + (req.headers.host || 'localhost'));
    const chunks = [];
    let size = 0;
    req.on('data', (c) => { size += c.length; if (size <= 40e6) chunks.push(c); });
    req.on('end', () => {
        let status = 200;
        try {
            if (size > 40e6) fail(413, 'The body is too large');
            let m;
            if (req.method === 'GET' && (m = /^\/images\/([0-9a-f]{24})(\.\w+)?$/.exec(url.pathname))) {
                const img = db.images[m[1]] || fail(404, 'No such image');
                return send(res, 200, Buffer.from(img.data, 'base64'), img.mime);
            }
            if (req.method === 'GET' && (m = /^\/static\/([^/]+)\.png$/.exec(url.pathname))) {
                return send(res, 200, png(decodeURIComponent(m[1])), 'image/png');
            }
            const r = routes[req.method + ' ' + url.pathname.replace(/\/+$/, '')] || fail(404, 'No route ' + req.method + ' ' + url.pathname);
            req.query = Object.fromEntries(url.searchParams);
            req.body = parseBody(Buffer.concat(chunks), req.headers['content-type']);
            if (r.auth) {
                const token = String(req.headers.authorization || '').replace(/^Bearer\s+/i, '').trim();
                req.session = token && db.sessions.find((s) => s.access === token && s.expires > Date.now());
                req.user = req.session && db.users[req.session.user];
                if (!req.user) fail(401, 'Unauthorized');
            }
            let out = r.fn(req);
            if (Array.isArray(out) && out.length === 2 && typeof out[0] === 'number' && out[1] === null) [status, out] = out;
            if (req.method !== 'GET') save();
            send(res, status, out);
        } catch (e) {
            status = e instanceof HttpError ? e.status : 500;
            if (!(e instanceof HttpError)) console.error(e);
            send(res, status, { error: true, status, message: e.message });
        }
        if (!url.pathname.startsWith('/images/') && !url.pathname.startsWith('/static/')) {
            console.log(new Date().toISOString() + ' ' + req.method + ' ' + (req.headers.host || '') + url.pathname + ' -> ' + res.statusCode);
        }
    });
}

// ---------------------------------------------------------------------------------------------
// socket.io 2 (Engine.IO 3), what io.socket:socket.io-client 1.0.x speaks.

function payload(a) {
    if (typeof a === 'string') { try { return JSON.parse(a); } catch (e) { return {}; } }
    return a && typeof a === 'object' ? a : {};
}

function swipe(socket, kind, a) {
    const me = db.users[socket.uid], target = db.users[String(payload(a).user || '')];
    if (!me || !target || target._id === me._id) return;
    if (kind === 'superlike') {
        const used = superLikesToday(me._id);
        const limit = isPremium(me) ? SUPER_LIKES_PER_DAY.premium : SUPER_LIKES_PER_DAY.other;
        if (used.length >= limit) {
            const oldest = used.map((s) => new Date(s.date).getTime()).sort((x, y) => x - y)[0];
            socket.emit('superLikeFailed', { user: publicUser(target), currentTime: nowIso(),
                nextSuperLikeDate: new Date(oldest + DAY).toISOString() });
            return;
        }
    }
    const old = db.swipes.find((s) => s.from === me._id && s.to === target._id);
    if (old && old.kind === 'superlike' && kind !== 'superlike') return;
    if (old) Object.assign(old, { kind, date: nowIso() });
    else db.swipes.push({ from: me._id, to: target._id, kind, date: nowIso(), received: false });
    save();
    if (kind === 'dislike') return;
    const back = db.swipes.find((s) => s.from === target._id && s.to === me._id && s.kind !== 'dislike');
    if (back && !matchOf(me._id, target._id) && !reported(me._id, target._id)) {
        const m = { _id: newId(), users: [me._id, target._id], roomName: newId(), date: nowIso(),
            received: { [me._id]: false, [target._id]: false } };
        db.matches.push(m);
        for (const s of Object.values(io.sockets.connected)) if (m.users.includes(s.uid)) s.join(m.roomName);
        socket.emit('newMatch', publicUser(target));
        if (online(target._id)) m.received[target._id] = true;
        toUser(target._id, 'userMatch', publicUser(me));
        toUser(me._id, 'roomCreated', { roomName: m.roomName });
        toUser(target._id, 'roomCreated', { roomName: m.roomName });
        console.log('[match] ' + me.email + ' + ' + target.email + ' room ' + m.roomName);
    } else if (kind === 'superlike') {
        toUser(target._id, 'newSuperLike', publicUser(me));
    }
}

function relay(socket, type, a) {
    const p = payload(a), me = socket.uid;
    const m = db.matches.find((x) => x.roomName === p.roomName && x.users.includes(me));
    const messageID = String(p.messageID || '');
    if (!m || !messageID || typeof p.message !== 'string') return;
    let x = db.messages.find((y) => y.messageID === messageID && y.roomName === m.roomName);
    if (!x) {
        x = { messageID, roomName: m.roomName, sender: me, target: otherOf(m, me), message: p.message, type,
            date: nowIso(), delivered: false };
        db.messages.push(x);
        save();
        toUser(x.target, type === 'image' ? 'newImage' : 'newChat', messageJson(x));
    }
    socket.emit('messageSent', { messageID, date: x.date, roomName: x.roomName });
}

function attachSockets(server) {
    io = require('socket.io')(server, { serveClient: false, maxHttpBufferSize: 40e6 });
    io.use((socket, next) => {
        const q = socket.handshake.query || {}, h = socket.handshake.headers || {};
        const token = String(q.token || q.socket_token || h['x-socket-token'] || h.authorization || '').replace(/^Bearer\s+/i, '');
        const s = token && db.sessions.find((x) => x.socket === token);
        if (!s || !db.users[s.user]) return next(new Error('Unauthorized'));
        socket.uid = s.user;
        socket.token = token;
        next();
    });
    io.on('connection', (socket) => {
        socket.join('u:' + socket.uid);
        const on = (ev, fn) => socket.on(ev, (a) => { try { fn(a); } catch (e) { console.error(ev, e); } });
        on('joinRoom', (a) => {
            const roomName = String(payload(a).roomName || '');
            if (db.matches.some((m) => m.roomName === roomName && m.users.includes(socket.uid))) socket.join(roomName);
        });
        on('sendChat', (a) => relay(socket, 'text', a));
        on('sendImage', (a) => relay(socket, 'image', a));
        on('receivedMessage', (a) => {
            const x = db.messages.find((y) => y.messageID === String(payload(a).messageID || '') && y.target === socket.uid);
            if (x && !x.delivered) { x.delivered = true; save(); }
        });
        on('submitLike', (a) => swipe(socket, 'like', a));
        on('submitDislike', (a) => swipe(socket, 'dislike', a));
        on('submitSuperLike', (a) => swipe(socket, 'superlike', a));
        on('submitReceivedMatch', (a) => {
            const m = matchOf(socket.uid, String(payload(a).user || ''));
            if (m && !m.received[socket.uid]) { m.received[socket.uid] = true; save(); }
        });
        on('submitReceivedSuperLike', (a) => {
            const s = db.swipes.find((x) => x.from === String(payload(a).user || '') && x.to === socket.uid && x.kind === 'superlike');
            if (s && !s.received) { s.received = true; save(); }
        });
    });
}

// ---------------------------------------------------------------------------------------------

const server = https.createServer(ensureCertificate(), handle);
attachSockets(server);
server.on('error', (e) => { console.error('cannot listen on ' + BIND + ':' + PORT + ': ' + e.message); process.exit(1); });
server.listen(PORT, BIND, () => {
    fs.writeFileSync(path.join(RUN_DIR, 'server.pid'), process.pid + '\n');
    console.log('backend stand-in listening on https://' + BIND + ':' + PORT + ' (pid ' + process.pid +
        ', trust store ' + path.join(RUN_DIR, 'truststore.p12') + ', password ' + STORE_PASS + ')');
});
for (const sig of ['SIGINT', 'SIGTERM']) process.on(sig, () => { flush(); process.exit(0); });
