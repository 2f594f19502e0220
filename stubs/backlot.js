// Stand-in for the Ooyala Backlot API v2 (the app's OoyalaAPIClient stand-in calls it), serving the
// assets in data/backlot.json. Start times are minutes from the server's clock at each request, so
// some streams are live and some upcoming whenever it is asked.
//   GET /v2/assets?include=metadata&where=...        all assets; where: clauses joined by AND,
//                                                     labels INCLUDES 'name'
//   GET /v2/labels/:labelId/assets?include=metadata  the assets carrying that label
//   GET /thumbnails/:embedCode.png                   preview images (no signature)
// API calls must be signed as Backlot v2 wants: api_key, expires (unix seconds, not past) and
// signature = base64(sha256(secret + method + path + sorted "k=v" params)) cut to 43 characters.
// Node built-ins only.
'use strict';

const http = require('http');
const crypto = require('crypto');
const data = require('./data/backlot.json');

const THUMB = Buffer.from('iVBORw0KGgoAAAANSUhEUgAAACAAAAASCAIAAAC1qksFAAAAH0lEQVR4nGOYJidHU8QwasGoBaMWjFowasGoBfSwAAC/xtiQ7bh/uQAAAABJRU5ErkJggg==', 'base64');

function signature(secret, method, path, params) {
	const sorted = Object.keys(params).filter((k) => k !== 'signature').sort();
	const text = secret + method + path + sorted.map((k) => k + '=' + params[k]).join('');
	return crypto.createHash('sha256').update(text).digest('base64').slice(0, 43);
}

// "labels INCLUDES 'LCS' AND labels INCLUDES 'Live'" -> predicate, or null when not understood.
function parseWhere(where) {
	const tests = [];
	for (const clause of where.split(/\s+AND\s+/i)) {
		let m;
		if ((m = /^\s*labels\s+INCLUDES\s+'([^']*)'\s*$/i.exec(clause))) {
			const name = m[1];
			tests.push((a) => a.labels.includes(name));
		} else {
			return null;
		}
	}
	return (a) => tests.every((t) => t(a));
}

function start(port) {
	const at = (now, minutes) => new Date(now + minutes * 60000);
	const isoNoMillis = (d) => d.toISOString().replace(/\.\d{3}Z$/, 'Z');
	const metadataTime = (d) => isoNoMillis(d).replace('T', ' ').replace('Z', ' +0000');

	// The asset as Backlot answers it; metadata only when asked for.
	const render = (a, base, withMetadata, now) => {
		const out = {
			embed_code: a.embed_code,
			name: a.name,
			asset_type: a.asset_type,
			preview_image_url: base + '/thumbnails/' + a.embed_code + '.png',
			time_restrictions: { start_date: isoNoMillis(at(now, a.start_minutes)) },
		};
		if (a.youtube_id) out.youtube_id = a.youtube_id;
		if (withMetadata) {
			out.metadata = {};
			if (a.metadata_start_minutes !== undefined) out.metadata.start_time = metadataTime(at(now, a.metadata_start_minutes));
		}
		return out;
	};

	const server = http.createServer((req, res) => {
		const url = new URL(req.url, 'http://' + req.headers.host);
		const send = (status, body, type = 'application/json') => {
			res.writeHead(status, { 'Content-Type': type });
			res.end(type === 'application/json' ? JSON.stringify(body) : body);
		};
		const p = url.pathname.split('/').map(decodeURIComponent);

		if (req.method === 'GET' && p[1] === 'thumbnails' && data.assets.some((a) => a.embed_code + '.png' === p[2])) {
			return send(200, THUMB, 'image/png');
		}
		if (p[1] !== 'v2') return send(404, { message: 'Not found' });

		const params = Object.fromEntries(url.searchParams);
		const secret = data.api_keys[params.api_key];
		if (!secret) return send(401, { message: 'Unknown api_key.' });
		if (!(Number(params.expires) > Date.now() / 1000)) return send(401, { message: 'Signature has expired.' });
		if (params.signature !== signature(secret, req.method, url.pathname, params)) {
			return send(401, { message: 'Invalid signature.' });
		}
		if (req.method !== 'GET') return send(405, { message: 'Method not allowed.' });

		let assets;
		if (p[2] === 'assets' && p.length === 3) {
			assets = data.assets;
		} else if (p[2] === 'labels' && p[4] === 'assets' && p.length === 5) {
			const label = data.labels.find((l) => l.id === p[3]);
			if (!label) return send(404, { message: 'Label not found.' });
			assets = data.assets.filter((a) => a.labels.includes(label.name));
		} else {
			return send(404, { message: 'Not found' });
		}
		if (params.where) {
			const test = parseWhere(params.where);
			if (!test) return send(400, { message: 'Invalid where clause: ' + params.where });
			assets = assets.filter(test);
		}
		const withMetadata = (params.include || '').split(',').includes('metadata');
		send(200, { items: assets.map((a) => render(a, url.origin, withMetadata, Date.now())) });
	});
	return new Promise((resolve, reject) => {
		server.once('error', reject);
		server.listen(port, '127.0.0.1', () => resolve(server));
	});
}

module.exports = { start };
