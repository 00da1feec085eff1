// Stand-in for the orders backend, which can't be reached from here. It serves the app on this
// machine only (127.0.0.1): a minimal page for the web view, and socket.io rooms through which
// orders reach the runners' apps.
//   GET /               the page, status 200
//   socket "add-to-room" with a store location id joins that store's room
//   POST /orders/<room> with an order's JSON emits it as "delivery-order" to that room and
//                       answers {"received": <sockets in the room>}
// Usage: node server.js [port]   (or PORT=...; 0 or none picks a free port). It prints its address.
const http = require('http');
const { Server } = require('socket.io');

const page = '<!DOCTYPE html><html><head><title>Orders</title></head>' +
    '<body><h1>Orders</h1><p>Stand-in page of the orders web app.</p></body></html>';

const server = http.createServer((req, res) => {
    if (req.method === 'GET' && req.url === '/') {
        res.writeHead(200, { 'Content-Type': 'text/html' });
        res.end(page);
        return;
    }
    const match = req.method === 'POST' && req.url.match(/^\/orders\/([^/?]+)$/);
    if (!match) {
        res.writeHead(404);
        res.end();
        return;
    }
    let body = '';
    req.on('data', (chunk) => { body += chunk; });
    req.on('end', () => {
        let order;
        try {
            order = JSON.parse(body);
        } catch (e) {
            res.writeHead(400, { 'Content-Type': 'application/json' });
            res.end(JSON.stringify({ error: 'the order is not JSON' }));
            return;
        }
        const room = decodeURIComponent(match[1]);
        const sockets = io.sockets.adapter.rooms.get(room);
        io.to(room).emit('delivery-order', order);
        res.writeHead(200, { 'Content-Type': 'application/json' });
        res.end(JSON.stringify({ received: sockets ? sockets.size : 0 }));
    });
});

const io = new Server(server);
io.on('connection', (socket) => {
    socket.on('add-to-room', (room) => socket.join(String(room)));
});

server.listen(Number(process.argv[2] || process.env.PORT || 0), '127.0.0.1', () => {
    console.log(`orders stand-in listening on http://127.0.0.1:${server.address().port}`);
});
