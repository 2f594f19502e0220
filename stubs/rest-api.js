// Stand-in for the app's own REST backend (content feeds and pins; service.RestClient in the app).
// Serves the items in data/content.json, a page at a time; pins are kept in memory per user.
//   GET    /channels/:sourceId/items?offset=&userId=  the channel's items
//   GET    /users/:pinnerId/pins?offset=&userId=      the items pinnerId pinned, newest first
//   POST   /users/:userId/likes  (form: contentId)    pin; answers the user's pinned ids
//   DELETE /users/:userId/likes/:contentId            unpin; answers the user's pinned ids
//   GET    /media/:id, /thumbs/:id.png                 an item's page and thumbnail
//   POST   /control/down, /control/up                  lets tests act an outage: API calls answer 503 while down
// contentLiked in items is for the asking user (userId). Node built-ins only.
const http = require('http');
const items = require('./data/content.json');

const PAGE_SIZE = 4;
const THUMB = Buffer.from('iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGOIrl8GAAK5AYEDi2+sAAAAAElFTkSuQmCC', 'base64');

function start(port) {
  const pins = new Map(); // userId -> pinned content ids, newest first
  let down = false;
  const pinsOf = (userId) => pins.get(userId) || [];

  const server = http.createServer((req, res) => {
    const url = new URL(req.url, 'http://' + req.headers.host);
    const base = url.origin;
    const send = (status, body, type = 'application/json') => {
      res.writeHead(status, { 'Content-Type': type });
      res.end(type === 'application/json' ? JSON.stringify(body) : body);
    };
    const page = (list) => {
      const userId = url.searchParams.get('userId');
      const offset = parseInt(url.searchParams.get('offset') || '0', 10);
      send(200, list.slice(offset, offset + PAGE_SIZE).map((it) => Object.assign({}, it, {
        mediaUrl: base + '/media/' + it.id,
        thumbnailUrl: base + '/thumbs/' + it.id + '.png',
        contentLiked: pinsOf(userId).includes(it.id),
      })));
    };
    const p = url.pathname.split('/').map(decodeURIComponent);
    let m;

    if (req.method === 'POST' && p[1] === 'control') {
      down = p[2] === 'down';
      return send(200, { down });
    }
    if (p[1] === 'media' && (m = items.find((it) => it.id === p[2]))) {
      return send(200, '<html><body><h1>' + m.title + '</h1></body></html>', 'text/html');
    }
    if (p[1] === 'thumbs') return send(200, THUMB, 'image/png');
    if (down) return send(503, { error: 'service unavailable' });

    if (req.method === 'GET' && p[1] === 'channels' && p[3] === 'items' && p.length === 4) {
      return page(items.filter((it) => it.sourceType === p[2]));
    }
    if (req.method === 'GET' && p[1] === 'users' && p[3] === 'pins' && p.length === 4) {
      return page(pinsOf(p[2]).map((id) => items.find((it) => it.id === id)));
    }
    if (req.method === 'POST' && p[1] === 'users' && p[3] === 'likes' && p.length === 4) {
      let body = '';
      req.on('data', (c) => { body += c; });
      return req.on('end', () => {
        const contentId = new URLSearchParams(body).get('contentId');
        if (!items.some((it) => it.id === contentId)) return send(404, { error: 'no such content' });
        pins.set(p[2], [contentId].concat(pinsOf(p[2]).filter((id) => id !== contentId)));
        send(200, pinsOf(p[2]));
      });
    }
    if (req.method === 'DELETE' && p[1] === 'users' && p[3] === 'likes' && p.length === 5) {
      pins.set(p[2], pinsOf(p[2]).filter((id) => id !== p[4]));
      return send(200, pinsOf(p[2]));
    }
    send(404, { error: 'not found' });
  });
  return new Promise((resolve, reject) => {
    server.once('error', reject);
    server.listen(port, '127.0.0.1', () => resolve(server));
  });
}

module.exports = { start };
