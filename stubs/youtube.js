// Stand-in for the YouTube Data API v3 under /youtube/v3 (the app's YoutubeUtils and VODAdapter
// call it), serving the channels, playlists and videos in data/youtube.json. Publish times are
// hours back from this server's start.
//   GET /youtube/v3/channels?part=contentDetails&forUsername=&key=
//   GET /youtube/v3/playlistItems?part=snippet&playlistId=&pageToken=&key=   (pages of 5)
//   GET /youtube/v3/videos?part=statistics&id=a,b&key=
//   GET /vi/:videoId/:size.png   thumbnails (no key)
// Every API call needs a known key and a Referer that the key allows, else 403.
// Node built-ins only.
'use strict';

const http = require('http');
const data = require('./data/youtube.json');

const THUMB = Buffer.from('iVBORw0KGgoAAAANSUhEUgAAACAAAAASCAIAAAC1qksFAAAAH0lEQVR4nGPQsMmjKWIYtWDUglELRi0YtWDUAnpYAAAUN9iQCvnevQAAAABJRU5ErkJggg==', 'base64');
const SIZES = { default: [120, 90], medium: [320, 180], high: [480, 360], standard: [640, 480] };

const error = (code, reason, message) => ({ error: { errors: [{ domain: 'youtube', reason, message }], code, message } });
// Page tokens are opaque to the client: base64url of "offset:playlistId".
const token = (offset, playlistId) => Buffer.from(offset + ':' + playlistId).toString('base64url');

function start(port) {
	const startedAt = Date.now();
	const publishedAt = (v) => new Date(startedAt - v.published_hours_ago * 3600000).toISOString();

	const server = http.createServer((req, res) => {
		const url = new URL(req.url, 'http://' + req.headers.host);
		const q = url.searchParams;
		const send = (status, body, type = 'application/json') => {
			res.writeHead(status, { 'Content-Type': type });
			res.end(type === 'application/json' ? JSON.stringify(body) : body);
		};
		const p = url.pathname.split('/').map(decodeURIComponent);

		if (req.method === 'GET' && p[1] === 'vi' && data.videos[p[2]] && /^\w+\.png$/.test(p[3] || '')) {
			return send(200, THUMB, 'image/png');
		}
		if (p[1] !== 'youtube' || p[2] !== 'v3' || p.length !== 4) return send(404, error(404, 'notFound', 'Not Found'));
		if (req.method !== 'GET') return send(405, error(405, 'methodNotAllowed', 'Method not allowed'));

		const allowed = data.keys[q.get('key')];
		if (!allowed) return send(403, error(403, 'forbidden', 'The request is missing a valid API key.'));
		const referer = req.headers.referer || '';
		if (!allowed.some((prefix) => referer.startsWith(prefix))) {
			return send(403, error(403, 'ipRefererBlocked', 'The request did not specify any referer or the referer is not allowed.'));
		}
		const parts = (q.get('part') || '').split(',').filter(Boolean);
		if (!parts.length) return send(400, error(400, 'required', 'Required parameter: part'));

		const thumbnails = (id) => Object.fromEntries(Object.entries(SIZES).map(([size, [width, height]]) =>
			[size, { url: url.origin + '/vi/' + id + '/' + size + '.png', width, height }]));
		const videoSnippet = (id, v) => ({ publishedAt: publishedAt(v), title: v.title, thumbnails: thumbnails(id) });

		if (p[3] === 'channels') {
			const channels = data.channels.filter((c) => c.username.toLowerCase() === (q.get('forUsername') || '').toLowerCase());
			return send(200, {
				kind: 'youtube#channelListResponse',
				pageInfo: { totalResults: channels.length, resultsPerPage: 5 },
				items: channels.map((c) => {
					const out = { kind: 'youtube#channel', id: c.id };
					if (parts.includes('contentDetails')) out.contentDetails = { relatedPlaylists: { uploads: c.uploads } };
					return out;
				}),
			});
		}
		if (p[3] === 'playlistItems') {
			const playlistId = q.get('playlistId');
			const playlist = data.playlists[playlistId];
			if (!playlist) return send(404, error(404, 'playlistNotFound', 'The playlist identified with the request\'s playlistId parameter cannot be found.'));
			const maxResults = 5;
			let offset = 0;
			if (q.get('pageToken')) {
				const m = /^(\d+):(.*)$/.exec(Buffer.from(q.get('pageToken'), 'base64url').toString());
				if (!m || m[2] !== playlistId || token(m[1], playlistId) !== q.get('pageToken')) {
					return send(400, error(400, 'invalidPageToken', 'The request specifies an invalid page token.'));
				}
				offset = Number(m[1]);
			}
			const ids = playlist.videos.slice(offset, offset + maxResults);
			const body = {
				kind: 'youtube#playlistItemListResponse',
				pageInfo: { totalResults: playlist.videos.length, resultsPerPage: maxResults },
				items: ids.map((id, i) => {
					const out = { kind: 'youtube#playlistItem', id: Buffer.from(playlistId + id).toString('base64url') };
					if (parts.includes('snippet')) {
						out.snippet = Object.assign(videoSnippet(id, data.videos[id]), {
							channelId: playlist.channelId, playlistId, position: offset + i,
							resourceId: { kind: 'youtube#video', videoId: id },
						});
					}
					return out;
				}),
			};
			if (offset + maxResults < playlist.videos.length) body.nextPageToken = token(offset + maxResults, playlistId);
			return send(200, body);
		}
		if (p[3] === 'videos') {
			const ids = (q.get('id') || '').split(',').filter((id) => data.videos[id]);
			return send(200, {
				kind: 'youtube#videoListResponse',
				pageInfo: { totalResults: ids.length, resultsPerPage: ids.length },
				items: ids.map((id) => {
					const v = data.videos[id];
					const out = { kind: 'youtube#video', id };
					if (parts.includes('statistics')) out.statistics = { viewCount: String(v.viewCount) };
					return out;
				}),
			});
		}
		return send(404, error(404, 'notFound', 'Not Found'));
	});
	return new Promise((resolve, reject) => {
		server.once('error', reject);
		server.listen(port, '127.0.0.1', () => resolve(server));
	});
}

module.exports = { start };
