// Stand-in for the shop's server, which can't be had: a small working replacement used by the
// app's tests. It answers the app's API keys under /app/<script>.php as JSON, the member-card page
// (/app/AppMemberCard.php), the member registration pages (/app/AppRegistStart.php,
// /app/AppRegistFinish.php), the member barcode PNG (/customer/Barcode.php, drawn by bwip-js), the
// point/stamp earning page (/customer/sv/CustomerTouch.php) and plain placeholder PNGs
// (/img/<name>.png). The shop's content is read from data.json beside this file; each customer's
// state is kept in memory and changes as the app calls.
// Start: node stubs/server/server.js <port> [data file]   (listens on 127.0.0.1, port 0 = any free
// one; prints "listening <port>" when ready; the data file defaults to data.json beside this file)
'use strict';
const http = require('http');
const zlib = require('zlib');
const crypto = require('crypto');
const fs = require('fs');
const path = require('path');
const bwipjs = require('bwip-js');

const data = JSON.parse(fs.readFileSync(process.argv[3] || path.join(__dirname, 'data.json'), 'utf8'));
const DAY = 24 * 60 * 60 * 1000;

// Script names of the keys the app calls (NetworkAPI's table).
const SCRIPTS = {
    APICustomerInfo: 'A01', APIRegulation: 'A08', APIExchangeCheck: 'A09', APIExchangeItemList: 'A11',
    APIPush: 'A12', APIGetTransferCode: 'A13', APIHP: 'A14', APIUnit: 'A15', APIExpiryList: 'A17',
    APITerminalList: 'A18', APISetting: 'A19', APIEnqList: 'A20', APIBranchList: 'A21',
    APIPhotoCategory: 'A23', APIPhotoList: 'A24', APIScratch: 'A25', APIScratchHistory: 'A26',
    APIVarietyCoupon: 'A28', APIInformation: 'A29', APIPrivacyPolicy: 'A32', APIMainImage2: 'A33',
    APIShopLatLonList: 'A34', APITopUpdate: 'A35', APIMemberCard2: 'A36', APIInfoTabMenu2: 'A37',
    APIShopCategory2: 'A38', APIShopList2: 'A39', APIMenuCategory2: 'A40', APIMenuList2: 'A41',
    APIBeaconTitle: 'B01', APINewsReadUpdate: 'U01', APIAccessUnitUpdate: 'U02', APITransferUpdate: 'U05',
    APIFavoriteShopUpdate: 'U06', APIScratchUpdate: 'U07', APIScratchUse: 'U08',
    APITopImageReadUpdate: 'U09', APIVarietyCouponUse: 'U10', APIVarietyCouponPopupUpdate: 'U11',
    APIShopAccess: 'U12',
};

// ---- customers -------------------------------------------------------------------------------

const customers = new Map();  // device id -> customer
const transferCodes = new Map();  // transfer code -> device id
let nextMemberCode = data.memberCodeStart;
let nextHistoryId = 1;

function newCustomer(id, code) {
    const cu = {
        id, Code: code || String(nextMemberCode++), ...data.customerDefaults, RegistFlag: data.setting.RegistFlag,
        lots: { 1: [], 2: [] }, lastAccess: {}, visits: 0, price: 0, touched: new Set(),
        couponUses: {}, popupSeen: new Set(), favorites: new Set(), newsRead: 0, imageRead: 0,
        scratchNext: 0, scratchPending: null, scratchHistory: [],
    };
    customers.set(id, cu);
    return cu;
}
for (const seed of data.customers) {
    const cu = newCustomer(seed.id, seed.Code);
    if (seed.Points) credit(cu, 1, seed.Points);
    if (seed.Stamps) credit(cu, 2, seed.Stamps);
}

/** The customer of device id, made (with a new member code) on first sight. */
function customer(id) {
    return customers.get(id || '') || newCustomer(id || '');
}
function customerByCode(code) {
    for (const cu of customers.values()) if (cu.Code === code) return cu;
    return null;
}

// ---- points and stamps (tp 1 = points, 2 = stamps) ----------------------------------------------

function tpOf(q) {
    return q.tp === '2' ? 2 : q.tp === '1' ? 1 : data.setting.UnitFlag;
}
function credit(cu, tp, units) {
    cu.lots[tp].push({ units, expires: Date.now() + data.units[tp].ExpiryDays * DAY });
}
function balance(cu, tp) {
    const now = Date.now();
    return cu.lots[tp].filter(l => l.expires > now).reduce((s, l) => s + l.units, 0);
}
/** Stamps fill sheets of StampSheet; a full sheet stays shown until the next stamp starts a new one. */
function stampSheet(cu) {
    const size = data.units[2].StampSheet, n = balance(cu, 2), sheetNo = Math.max(1, Math.ceil(n / size));
    return { SheetNo: sheetNo, Unit: n - (sheetNo - 1) * size };
}
function unitShown(cu, tp) {
    return tp === 2 ? stampSheet(cu).Unit : balance(cu, tp);
}

// ---- helpers --------------------------------------------------------------------------------

const pad = n => String(n).padStart(2, '0');
const ymd = d => d.getFullYear() + pad(d.getMonth() + 1) + pad(d.getDate());
const ymdhms = d => ymd(d) + pad(d.getHours()) + pad(d.getMinutes()) + pad(d.getSeconds());
const pick = (o, keys) => Object.fromEntries(keys.filter(k => k in o).map(k => [k, o[k]]));
/** Items of branch bid: every item when bid is missing or "0", else that branch's and the all-branch ("0") ones. */
const byBranch = (list, bid) => list.filter(x => !bid || bid === '0' || x.BranchId === '0' || x.BranchId === bid);
const shopsWithService = svcid => data.shops.filter(s => s.Services.includes(Number(svcid)));

function latestNewsTitle() {
    return data.news.length ? data.news[0].Title : '';
}
function popupCouponId(cu) {
    return data.popupCoupon && !cu.popupSeen.has(data.popupCoupon) ? data.popupCoupon : 0;
}
function scratchHistoryOpen(cu) {
    const today = ymd(new Date());
    return cu.scratchHistory.filter(h => !h.used && (h.ExpiryDate === '0' || h.ExpiryDate >= today));
}
function scratchPrize(winNo) {
    return data.scratch.Prizes.find(p => p.WinNo === winNo);
}
function drawPrize() {
    const prizes = data.scratch.Prizes;
    let r = Math.random() * prizes.reduce((s, p) => s + p.Odds, 0);
    for (const p of prizes) if ((r -= p.Odds) < 0) return p;
    return prizes[prizes.length - 1];
}
function randomCode(len) {
    const chars = 'ABCDEFGHJKLMNPQRSTUVWXYZ23456789';
    let s = '';
    for (let i = 0; i < len; i++) s += chars[crypto.randomInt(chars.length)];
    return s;
}

// ---- API keys -------------------------------------------------------------------------------
// Each handler gets the request params q and the calling customer cu (by "id", or by member code
// "c" for the keys that send no id) and returns the JSON value to send.

const api = {
    A01: (q, cu) => ({ Code: cu.Code }),
    A08: () => ({ Regulation: data.texts.Regulation }),
    A09: (q, cu) => pick(cu, ['NeedMail', 'ErrorMail', 'NotRegist']),
    A11: (q, cu) => ({
        Code: cu.Code,
        Option: { ItemList: byBranch(data.exchangeItems, q.BranchId).filter(i => i.tp === tpOf(q)).map(i => pick(i, ['ItemId', 'ItemName'])) },
    }),
    A12: q => byBranch(data.pushes, q.bid).map(p => pick(p, ['PushId', 'Title', 'Date'])),
    A13: (q, cu) => {
        for (const [code, id] of transferCodes) if (id === cu.id) transferCodes.delete(code);
        let code;
        do code = randomCode(8); while (transferCodes.has(code));
        transferCodes.set(code, cu.id);
        return { Code: code };
    },
    A14: (q, cu) => ({
        BranchId: q.bid || '0', Code: cu.Code,
        Option: { HPList: byBranch(data.hp, q.bid).map(h => pick(h, ['HPId', 'Title'])) },
    }),
    A15: (q, cu) => {
        const tp = tpOf(q), u = data.units[tp];
        const out = {
            Unit: unitShown(cu, tp), VisitCount: cu.visits, PurchasePrice: cu.price,
            ...pick(u, ['QRCodeFlag', 'CodeFlag', 'ExpiryButtonFlag', 'HistoryButtonFlag', 'ExchangeButtonFlag']),
        };
        if (tp === 2) {
            Object.assign(out, pick(u, ['StampSheet', 'StampPrivilege', 'StampMarkOff', 'StampPrivilegeMarkOff', 'StampMarkOn', 'StampPrivilegeMarkOn']));
            out.SheetNo = stampSheet(cu).SheetNo;
        }
        return out;
    },
    A17: (q, cu) => {
        const byDate = new Map(), now = Date.now();
        for (const l of cu.lots[tpOf(q)].filter(l => l.expires > now).sort((a, b) => a.expires - b.expires)) {
            const d = new Date(l.expires), key = `${d.getFullYear()}/${pad(d.getMonth() + 1)}/${pad(d.getDate())}`;
            byDate.set(key, (byDate.get(key) || 0) + l.units);
        }
        return { Option: { ExpiryList: [...byDate].map(([date, unit]) => ({ date, unit: String(unit) })) } };
    },
    A18: () => data.beacons.map(b => pick(b, ['UUID', 'Major', 'Minor', 'Name'])),
    A19: (q, cu) => ({
        Code: cu.Code, ShopListCount: data.shops.length, InformationTitle: latestNewsTitle(),
        InformationRead: cu.newsRead >= data.news.length ? 1 : 0, PopupCouponId: popupCouponId(cu),
        ImageReadFlag: cu.imageRead, ...data.setting, RegistFlag: cu.RegistFlag,
    }),
    A20: q => {
        const list = byBranch(data.surveys, q.bid);
        return {
            BranchId: q.bid || '0', UniqueEnqId: list.length === 1 ? Number(list[0].EnqId) : 0,
            Option: { EnqList: list.map(e => pick(e, ['EnqId', 'Title'])) },
        };
    },
    A21: q => shopsWithService(q.svcid).map(s => ({
        BranchId: s.ShopId, BranchName: s.Shop, Address: s.Address, BranchImage: s.BranchImage, ThumbImage: s.ThumbImage,
    })),
    A23: q => {
        const photos = byBranch(data.photos, q.bid);
        return data.photoCategories.filter(c => photos.some(p => p.CategoryId === c.CategoryId));
    },
    A24: q => byBranch(data.photos, q.bid)
        .filter(p => !q.caid || q.caid === '0' || p.CategoryId === q.caid)
        .map(p => pick(p, ['Title', 'Comment', 'Date', 'Image', 'ThumbImage'])),
    A25: (q, cu) => {
        const sc = data.scratch, now = Date.now();
        const out = {
            ScratchID: sc.ScratchID, HistoryFlag: sc.HistoryFlag, BackImage: sc.BackImage, BackImageAfter: sc.BackImageAfter,
            ButtonName: sc.ButtonName, DoScratch: 0, ScratchCondition: 2, HistoryID: 0, WinNo: 0, Text: '', ButtonFlag: 0,
            NextScratchDayTime: '',
        };
        if (!cu.scratchPending && now < cu.scratchNext) {
            out.NextScratchDayTime = ymdhms(new Date(cu.scratchNext));
            return out;
        }
        if (!cu.scratchPending) {
            cu.scratchPending = { HistoryID: nextHistoryId++, WinNo: drawPrize().WinNo };
        }
        const prize = scratchPrize(cu.scratchPending.WinNo);
        return Object.assign(out, {
            DoScratch: 1, ScratchCondition: 1, HistoryID: cu.scratchPending.HistoryID, WinNo: prize.WinNo,
            Text: prize.Text, ButtonFlag: prize.ButtonFlag,
        });
    },
    A26: (q, cu) => scratchHistoryOpen(cu).map(h => ({
        HistoryID: h.HistoryID, Text: h.Text, ExpiryDate: h.ExpiryDate, BackImage: data.scratch.BackImageAfter,
        ButtonFlag: h.ButtonFlag, ButtonName: data.scratch.ButtonName,
    })),
    A28: (q, cu) => {
        const pubid = Number(q.pubid || 0);
        return (pubid ? data.coupons.filter(c => c.PubId === pubid) : byBranch(data.coupons, q.bid)).map(c => {
            const { PubId, BranchId, MaxUses, PassCode, ...shown } = c;
            return { ...shown, UseTimes: Math.max(0, MaxUses - (cu.couponUses[c.CouponId] || 0)) };
        });
    },
    A29: () => data.news,
    A32: () => ({ Privacy: data.texts.Privacy }),
    A33: () => data.mainImages,
    A34: () => data.shops.map(s => pick(s, ['ShopId', 'Shop', 'Address', 'Latitude', 'Longitude'])),
    A35: (q, cu) => ({
        TopUpdateFlag: cu.imageRead ? 0 : 1, PopupCouponId: popupCouponId(cu),
        InformationRead: cu.newsRead >= data.news.length ? 1 : 0, TalkUnreadCount: data.setting.TalkUnreadCount,
    }),
    A36: () => pick(data.memberCard, ['MemberCardFlag', 'ExchangeButtonFlag', 'InputButtonFlag', 'CardImageWidth', 'CardImageHeight']),
    A37: () => data.infoMenu,
    A38: () => data.categories,
    A39: (q, cu) => data.categories
        .filter(c => !q.CaId || q.CaId === '0' || c.CategoryId === q.CaId)
        .map(c => ({
            ...c,
            ShopList: data.shops.filter(s => s.CategoryId === c.CategoryId).map(s => ({
                ...pick(s, ['ShopId', 'Shop', 'Address', 'Latitude', 'Longitude', 'ThumbImage', 'ShopPage', 'FavoriteButtonFlag', 'MapButtonFlag']),
                FavoriteFlag: cu && cu.favorites.has(s.ShopId) ? 1 : 0,
            })),
        })),
    A40: q => {
        const menus = byBranch(data.menus, q.bid);
        return data.menuCategories.filter(c => menus.some(m => m.CategoryId === c.CategoryId));
    },
    A41: q => {
        const menus = byBranch(data.menus, q.bid);
        return data.menuCategories
            .filter(c => !q.CaId || q.CaId === '0' || c.CategoryId === q.CaId)
            .map(c => ({ ...c, MenuList: menus.filter(m => m.CategoryId === c.CategoryId).map(({ CategoryId, BranchId, ...m }) => m) }))
            .filter(c => c.MenuList.length);
    },
    B01: q => {
        const b = data.beacons.find(b => b.UUID.toLowerCase() === String(q.ser).toLowerCase()
            && b.Major === Number(q.maj) && b.Minor === Number(q.min));
        return b ? { Title: b.Title, Func: b.Func } : { Error: 'unknown beacon' };
    },
    U01: (q, cu) => {
        cu.newsRead = data.news.length;
        return { Update: 1 };
    },
    U02: (q, cu) => {
        const tp = tpOf(q), today = ymd(new Date());
        let get = 0;
        if (cu.lastAccess[tp] !== today) {
            cu.lastAccess[tp] = today;
            get = data.units[tp].AccessReward;
            if (get) credit(cu, tp, get);
        }
        const out = { GetUnit: get, TotalUnit: unitShown(cu, tp) };
        if (tp === 2) out.StampSheet = data.units[2].StampSheet;
        return out;
    },
    U05: (q, cu) => {
        const code = String(q.Code || '').trim().toUpperCase(), from = transferCodes.get(code);
        if (!from) return { Update: 0, Error: '引き継ぎコードが正しくありません。' };
        if (from === cu.id) return { Update: 0, Error: 'この端末で発行した引き継ぎコードです。' };
        transferCodes.delete(code);
        const moved = customers.get(from);
        customers.delete(from);
        moved.id = cu.id;
        customers.set(cu.id, moved);
        return { Update: 1 };
    },
    U06: (q, cu) => {
        if (!data.shops.some(s => s.ShopId === q.ShopId)) return { Update: 0, Favorite: 0, Message: '店舗が見つかりません。' };
        const fav = !cu.favorites.has(q.ShopId);
        fav ? cu.favorites.add(q.ShopId) : cu.favorites.delete(q.ShopId);
        const title = data.setting.FavoriteShopTitle;
        return { Update: 1, Favorite: fav ? 1 : 0, Message: fav ? `${title}に登録しました。` : `${title}を解除しました。` };
    },
    U07: (q, cu) => {
        const p = cu.scratchPending, sc = data.scratch;
        if (!p || Number(q.ScratchID) !== sc.ScratchID || Number(q.WinNo) !== p.WinNo) return { Update: 0, NextScratchTime: '', PushText: '' };
        const prize = scratchPrize(p.WinNo), now = new Date();
        if (prize.ButtonFlag === 1) {
            cu.scratchHistory.push({
                HistoryID: p.HistoryID, WinNo: p.WinNo, Text: prize.Text, ButtonFlag: prize.ButtonFlag, used: false,
                ExpiryDate: prize.ExpiryDays ? ymd(new Date(now.getTime() + prize.ExpiryDays * DAY)) : '0',
            });
        }
        cu.scratchPending = null;
        const wait = sc.IntervalMinutes * 60 * 1000;
        cu.scratchNext = now.getTime() + wait;
        const s = Math.floor(wait / 1000);
        const remain = pad(Math.min(99, Math.floor(s / 86400))) + pad(Math.floor(s / 3600) % 24) + pad(Math.floor(s / 60) % 60) + pad(s % 60);
        return { Update: 1, NextScratchTime: remain, PushText: sc.PushText };
    },
    U08: (q, cu) => {
        const h = scratchHistoryOpen(cu).find(h => h.HistoryID === Number(q.HistoryID));
        if (!h) return { Update: 0 };
        h.used = true;
        return { Update: 1, UsedImage: data.scratch.UsedImage };
    },
    U09: (q, cu) => {
        cu.imageRead = 1;
        return { Update: 1 };
    },
    U10: (q, cu) => {
        const c = byBranch(data.coupons, q.bid).find(c => c.CouponId === q.CouponId);
        if (!c || !c.ButtonFlag) return { Update: 0, Error: 'このクーポンは使用できません。' };
        if (c.ButtonFlag !== 1 && q.CouponCode !== c.PassCode) return { Update: 0, Error: '承認番号が正しくありません。' };
        const used = cu.couponUses[c.CouponId] || 0;
        if (used >= c.MaxUses) return { Update: 0, Error: 'このクーポンは使用回数の上限に達しています。' };
        cu.couponUses[c.CouponId] = used + 1;
        return { Update: 1, UsedImage: data.couponUsedImage };
    },
    U11: (q, cu) => {
        cu.popupSeen.add(Number(q.pubid));
        return { Update: 1 };
    },
    U12: (q, cu) => ({ Update: data.shops.some(s => s.ShopId === q.ShopId) ? 1 : 0 }),
};

// ---- pages and images -------------------------------------------------------------------------

const esc = s => String(s).replace(/[&<>"]/g, ch => ({ '&': '&amp;', '<': '&lt;', '>': '&gt;', '"': '&quot;' })[ch]);
function page(title, body) {
    return '<!DOCTYPE html>\n<html><head><meta charset="utf-8"><meta name="viewport" content="width=device-width">'
        + `<title>${esc(title)}</title></head>\n<body style="font-family:sans-serif;text-align:center">\n${body}\n</body></html>\n`;
}

/** The member card; the app fills the three empty spans with its A15 numbers. */
function memberCardPage(cu) {
    const mc = data.memberCard, unitName = data.setting.UnitName;
    return page('会員証', `<div style="background:${mc.BackColor};color:${mc.TextColor};padding:16px;border-radius:12px">
<h2>${esc(mc.Title)}</h2>
<p>会員番号 ${esc(cu.Code)}</p>
<p>${esc(unitName)} <span id="unit"></span></p>
<p>来店回数 <span id="visit"></span> 回</p>
<p>お買い上げ金額 <span id="price"></span> 円</p>
</div>`);
}

/** The registration form of member cu; it sends the member code to the finish page. */
function registStartPage(cu) {
    return page('会員登録', `<h2>会員登録</h2>
<form action="AppRegistFinish.php" method="post">
<input type="hidden" name="c" value="${esc(cu.Code)}">
<p>会員番号 ${esc(cu.Code)}</p>
<button type="submit">登録する</button>
</form>`);
}

/** The pages of the member named by c. */
const MEMBER_PAGES = { '/app/AppMemberCard.php': memberCardPage, '/app/AppRegistStart.php': registStartPage };

/** Earns points or stamps by a typed or scanned code; each SEQ is credited once. */
function customerTouch(q) {
    const cu = customer(q.id);
    const ec = data.earningCodes.find(e => e.Code === String(q.code || '').trim().toUpperCase());
    if (!ec) return page('エラー', '<h3>コードが正しくありません</h3><p>もう一度お確かめください。</p>');
    const unitName = ec.tp === 2 ? 'スタンプ' : data.setting.UnitName;
    const key = `${q.SEQ}|${ec.Code}`;
    const repeated = cu.touched.has(key);
    if (!repeated) {
        cu.touched.add(key);
        credit(cu, ec.tp, ec.Units);
        cu.visits++;
        cu.price += ec.Price;
    }
    const now = ec.tp === 2 ? `${stampSheet(cu).SheetNo}シート目 ${stampSheet(cu).Unit}個` : `${balance(cu, 1)}${esc(unitName)}`;
    return page(`${unitName}ゲット`, (repeated ? '<h3>受付済みです</h3>' : `<h3>${esc(ec.Name)}</h3><p>${esc(unitName)}を${ec.Units}個獲得しました！</p>`)
        + `<p>現在: ${now}</p>`);
}

const CRC = Int32Array.from({ length: 256 }, (_, n) => {
    for (let k = 0; k < 8; k++) n = n & 1 ? 0xedb88320 ^ (n >>> 1) : n >>> 1;
    return n;
});
function crc32(buf) {
    let c = -1;
    for (const b of buf) c = CRC[(c ^ b) & 255] ^ (c >>> 8);
    return (c ^ -1) >>> 0;
}
function pngChunk(type, body) {
    const head = Buffer.alloc(8);
    head.writeUInt32BE(body.length, 0);
    head.write(type, 4, 'latin1');
    const crc = Buffer.alloc(4);
    crc.writeUInt32BE(crc32(Buffer.concat([head.subarray(4), body])));
    return Buffer.concat([head, body, crc]);
}
const pngCache = new Map();
/** A solid-colour 160x120 PNG whose colour follows the name. */
function placeholderPng(name) {
    if (pngCache.has(name)) return pngCache.get(name);
    const W = 160, H = 120, [r, g, b] = crypto.createHash('md5').update(name).digest();
    const ihdr = Buffer.alloc(13);
    ihdr.writeUInt32BE(W, 0);
    ihdr.writeUInt32BE(H, 4);
    ihdr[8] = 8;  // bit depth
    ihdr[9] = 2;  // RGB
    const row = Buffer.alloc(1 + 3 * W);  // filter byte 0, then pixels
    for (let x = 0; x < W; x++) row.set([r, g, b], 1 + 3 * x);
    const png = Buffer.concat([Buffer.from([137, 80, 78, 71, 13, 10, 26, 10]), pngChunk('IHDR', ihdr),
        pngChunk('IDAT', zlib.deflateSync(Buffer.concat(Array(H).fill(row)))), pngChunk('IEND', Buffer.alloc(0))]);
    pngCache.set(name, png);
    return png;
}

// ---- HTTP -----------------------------------------------------------------------------------

function send(res, status, type, body) {
    res.writeHead(status, { 'Content-Type': type, 'Content-Length': Buffer.byteLength(body) });
    res.end(body);
}

async function handle(req, res, body) {
    const url = new URL(req.url, 'http://localhost');
    const q = Object.fromEntries(new URLSearchParams(url.search));
    Object.assign(q, Object.fromEntries(new URLSearchParams(body)));
    const base = `http://${req.headers.host}/`;
    let m;
    if ((m = url.pathname.match(/^\/app\/(\w+)\.php$/)) && api[SCRIPTS[m[1]]]) {
        const key = SCRIPTS[m[1]];
        const cu = 'id' in q ? customer(q.id) : q.c ? customerByCode(q.c) : null;
        const json = JSON.stringify(api[key](q, cu)).replaceAll('{base}', base);
        return send(res, 200, 'application/json; charset=utf-8', json);
    }
    if (MEMBER_PAGES[url.pathname]) {
        const cu = customerByCode(q.c);
        return cu ? send(res, 200, 'text/html; charset=utf-8', MEMBER_PAGES[url.pathname](cu)) : send(res, 404, 'text/plain', 'unknown member\n');
    }
    if (url.pathname === '/app/AppRegistFinish.php') {
        const cu = customerByCode(q.c);
        if (cu) cu.RegistFlag = 0;
        return send(res, 200, 'text/html; charset=utf-8', cu ? page('会員登録', '<h3>会員登録が完了しました</h3>')
            : page('エラー', '<h3>会員が見つかりません</h3>'));
    }
    if (url.pathname === '/customer/sv/CustomerTouch.php') {
        return send(res, 200, 'text/html; charset=utf-8', customerTouch(q).replaceAll('{base}', base));
    }
    if (url.pathname === '/customer/Barcode.php' && q.c) {
        const png = await bwipjs.toBuffer({ bcid: 'code128', text: q.c, scale: 3, height: 12, includetext: true, textxalign: 'center' });
        return send(res, 200, 'image/png', png);
    }
    if ((m = url.pathname.match(/^\/img\/([\w-]+)\.png$/))) {
        return send(res, 200, 'image/png', placeholderPng(m[1]));
    }
    send(res, 404, 'text/plain', 'not found\n');
}

const server = http.createServer((req, res) => {
    const chunks = [];
    req.on('data', c => chunks.push(c));
    req.on('end', () => {
        handle(req, res, Buffer.concat(chunks).toString('utf8')).catch(e => {
            console.error(e);
            send(res, 500, 'text/plain', 'error\n');
        });
    });
});
server.listen(Number(process.argv[2] || 0), '127.0.0.1', () => {
    console.log(`listening ${server.address().port}`);
});
