// Outside servers for the app, all on 127.0.0.1, in one Node process (started by start.sh):
//   Parse Server      http://127.0.0.1:1337/1/   (PostgreSQL on 127.0.0.1:55432, database parse)
//   firebase-server   http://127.0.0.1:5000      (realtime database websocket protocol)
//   s3rver            http://127.0.0.1:4568      (bucket lolchat-images, path-style)
//   stand-in APIs     3001 rest-api.js, 3002 backlot.js, 3003 youtube.js (each loaded if present)
// Data lives in STUBS_DATA_DIR (start.sh gives a fresh temp dir), else in a new temp dir.
'use strict';

const fs = require('fs');
const os = require('os');
const path = require('path');

const HOST = '127.0.0.1';
const dataDir = process.env.STUBS_DATA_DIR || fs.mkdtempSync(path.join(os.tmpdir(), 'lolchat-stubs-'));
const pgPort = process.env.STUBS_PG_PORT || '55432';

// Parse Server opens its log files when it is loaded; keep them out of the repository.
process.env.PARSE_SERVER_LOGS_FOLDER = path.join(dataDir, 'parse-logs');

async function startParse() {
	const { ParseServer } = require('parse-server');
	await ParseServer.startApp({
		appId: 'YOUR_PARSE_APPLICATION_ID',
		clientKey: 'YOUR_PARSE_CLIENT_KEY',
		masterKey: 'lolchat-master',
		databaseURI: `postgres://postgres@${HOST}:${pgPort}/parse`,
		serverURL: `http://${HOST}:1337/1`,
		mountPath: '/1',
		host: HOST,
		port: 1337,
		// The old Android SDK creates classes from the client and users look each other up.
		allowClientClassCreation: true,
		enforcePrivateUsers: false,
	});
	console.log('parse-server listening on http://127.0.0.1:1337/1');
}

function startFirebase() {
	const FirebaseServer = require('firebase-server');
	// Default rules of firebase-server: ".read": true, ".write": true (any client).
	// The name is sent as the handshake host, which clients reuse when they reconnect.
	const server = new FirebaseServer({ port: 5000, address: HOST }, `${HOST}:5000`);
	// Custom HS256 tokens signed with this secret verify; the secret itself authenticates as admin.
	server.setAuthSecret('lolchat-firebase-secret');
	console.log('firebase-server listening on ws://127.0.0.1:5000');
}

async function startS3() {
	const S3rver = require('s3rver');
	const AWSAccount = require('s3rver/lib/models/account');
	AWSAccount.DUMMY_ACCOUNT.createKeyPair('LOLCHATKEY', 'LOLCHATSECRET');
	const s3 = new S3rver({
		address: HOST,
		port: 4568,
		directory: path.join(dataDir, 's3'),
		silent: true,
		// The app's S3 client signs with V2 and s3rver computes V2 without the Date header.
		allowMismatchedSignatures: true,
		configureBuckets: [{ name: 'lolchat-images' }],
	});
	await s3.run();
	console.log('s3rver listening on http://127.0.0.1:4568 (bucket lolchat-images)');
}

async function startOptional(name, port) {
	const file = path.join(__dirname, name + '.js');
	if (!fs.existsSync(file)) {
		return;
	}
	try {
		await require(file).start(port);
		console.log(`${name} listening on http://127.0.0.1:${port}`);
	} catch (e) {
		// One broken stand-in must not take the others down; start.sh reports the closed port.
		console.error(`${name} failed to start:`, e);
	}
}

async function main() {
	fs.mkdirSync(path.join(dataDir, 's3'), { recursive: true });
	await startParse();
	// The data is thrown away, so stopping is just leaving (after Parse Server's own signal handlers).
	process.on('SIGTERM', () => process.exit(0));
	process.on('SIGINT', () => process.exit(0));
	startFirebase();
	await startS3();
	await startOptional('rest-api', 3001);
	await startOptional('backlot', 3002);
	await startOptional('youtube', 3003);
	console.log('all servers started');
}

main().catch((e) => {
	console.error('servers failed to start:', e);
	process.exit(1);
});
