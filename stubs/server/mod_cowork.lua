-- mod_cowork.lua: stand-in for the company's XMPP server plug-ins and its web system (LiveBOS),
-- a prosody 0.12 module. Every answer is computed from the data file (data.lua, option
-- cowork_data). Loaded on the VirtualHost (custom IQs, accounts, vCards, web pages, admin API)
-- and as the component workgroup.<domain> (customer-service queue). Started by stubs/server/run.
--
-- Admin API for tests (same HTTP port; parameters as query string or form body; JSON answers):
--   POST /stub/push-message  user, id, type, title, url, params, messgae [, msgtype]
--        message with an unqualified <pushMsg/> (jabber:client); stored offline (delay) if away
--   POST /stub/push-module   user, id, type=newItem|itemCount, title, url, unDealedItemCount
--        IQ set <pushMsg xmlns='jabbe:iq:mobileModule'/> to each online resource
--   POST /stub/push-ticket   user, msg, stepid, workid [, type]
--        IQ set <activate xmlns='jabbe:iq:livebosTicket'/> to each online resource
--   POST /stub/set-count     user, module, count: changes the count, pushes an itemCount IQ
--   POST /stub/kick          user [, condition]: drops the user's connections (with a stream
--        error <condition/> if given, e.g. conflict or system-shutdown)
--   GET  /stub/state         what the stand-in recorded (see state_json)

local st = require "util.stanza";
local jid_split, jid_bare = require "util.jid".split, require "util.jid".bare;
local json = require "util.json";
local sha1 = require "util.hashes".sha1;
local uuid = require "util.uuid".generate;
local http_util = require "util.http";
local base64 = require "util.encodings".base64.encode;
local array = require "util.array"; -- lists stay JSON arrays when empty

local domain = module:get_option_string("cowork_domain", module.host);
local http_base = module:get_option_string("cowork_http_base", "http://127.0.0.1:5280");
local scratch = module:get_option_string("cowork_dir", "/tmp");
local data_file = assert(module:get_option_string("cowork_data"), "cowork_data not set");
local D = assert(loadfile(data_file, "t", {}))();
local data_dir = data_file:match("^(.*)/[^/]*$") or ".";
local module_dir = debug.getinfo(1, "S").source:match("^@(.*)/[^/]*$") or ".";
local client_base = http_base .. D.web.path;

local S = module:shared("/cowork/state");
for _, k in ipairs { "locations", "queues", "tokens", "sessions" } do S[k] = S[k] or {}; end
for _, k in ipairs { "queue_log", "invitations", "validations", "uploads", "feeds", "downloads" } do S[k] = S[k] or array(); end

local users, modules, attachments = {}, {}, {};
for _, u in ipairs(D.users) do users[u.id] = u; end
for _, m in ipairs(D.modules) do modules[m.id] = m; end
for _, a in ipairs(D.attachments or {}) do attachments[a.id] = a; end

local function read_file(name)
	if not name then return nil; end
	for _, dir in ipairs { "", data_dir .. "/", module_dir .. "/" } do
		if dir == "" and name:sub(1, 1) ~= "/" then dir = nil; end
		if dir then
			local f = io.open(dir .. name, "rb");
			if f then local s = f:read("a"); f:close(); return s; end
		end
	end
end

local function count_of(user, mid)
	return tostring(((D.counts or {})[user] or {})[mid] or 0);
end

local function online(user)
	local s = prosody.bare_sessions[user .. "@" .. domain];
	local list = {};
	for _, session in pairs(s and s.sessions or {}) do list[#list + 1] = session; end
	return list;
end

-- Reply with the request's child element echoed (the app's parsers need it in errors too).
local function error_reply(stanza, echo, condition, text)
	local r = st.reply(stanza);
	r.attr.type = "error";
	r:add_child(echo):tag("error", { type = "cancel" })
		:tag(condition, { xmlns = "urn:ietf:params:xml:ns:xmpp-stanzas" }):up()
		:text_tag("text", text, { xmlns = "urn:ietf:params:xml:ns:xmpp-stanzas" });
	return r;
end

---------------------------------------------------------------------------------------------
-- Workgroup component (support@workgroup.<domain>)
if module:get_host_type() == "component" then
	local WG = "http://jabber.org/protocol/workgroup";
	local muc_host = "conference." .. domain;
	local rooms_made = 0;

	local function send_status(entry, pos, wg)
		module:send(st.message({ from = entry.wg, to = entry.jid, type = D.message_type })
			:tag("queue-status", { xmlns = WG })
			:text_tag("time", tostring(pos * (wg.mean_wait or 60)))
			:text_tag("position", tostring(pos)));
	end

	local function invite(entry, wg, name)
		rooms_made = rooms_made + 1;
		local user = jid_split(entry.jid);
		local room = ("%s-%s-%d@%s"):format(name, user, rooms_made, muc_host);
		local agent = wg.agent .. "@" .. domain .. "/workgroup";
		-- the agent joins (creating the room, unlocked) and greets; then the user is invited
		module:send(st.presence({ from = agent, to = room .. "/" .. (wg.nick or wg.agent) })
			:tag("x", { xmlns = "http://jabber.org/protocol/muc" }));
		if wg.greeting then
			module:send(st.message({ from = agent, to = room, type = "groupchat", id = uuid() })
				:text_tag("body", wg.greeting));
		end
		module:send(st.message({ from = room, to = entry.jid, type = D.message_type })
			:tag("workgroup", { xmlns = WG, jid = entry.wg }):up()
			:tag("x", { xmlns = "jabber:x:conference", jid = room }));
		table.insert(S.queue_log, { event = "invited", user = entry.jid, workgroup = entry.wg, room = room, time = os.time() });
	end

	local function tick(name)
		local wg, queue = D.workgroups[name], S.queues[name];
		local i = 1;
		while queue[i] do
			local entry = queue[i];
			if not prosody.full_sessions[entry.jid] then
				table.remove(queue, i);
			else
				if entry.pos ~= i then entry.pos, entry.updates = i, 0; end
				entry.updates = entry.updates + 1;
				send_status(entry, i, wg);
				i = i + 1;
			end
		end
		if queue[1] and queue[1].updates >= (wg.invite_after or 3) then
			invite(table.remove(queue, 1), wg, name);
		end
		if #queue == 0 then S.timers[name] = nil; return nil; end
		return wg.interval or 1;
	end
	S.timers = S.timers or {};

	module:hook("iq-set/bare/" .. WG .. ":join-queue", function (event)
		local stanza = event.stanza;
		local name = jid_split(stanza.attr.to);
		local wg = name and D.workgroups[name];
		if not wg then
			module:send(error_reply(stanza, st.stanza("join-queue", { xmlns = WG }), "item-not-found", "no such workgroup"));
			return true;
		end
		S.queues[name] = S.queues[name] or {};
		local queue = S.queues[name];
		for i = #queue, 1, -1 do if queue[i].jid == stanza.attr.from then table.remove(queue, i); end end
		local entry = { jid = stanza.attr.from, wg = jid_bare(stanza.attr.to), updates = 1, pos = #queue + 1 };
		queue[#queue + 1] = entry;
		table.insert(S.queue_log, { event = "join", user = entry.jid, workgroup = entry.wg, time = os.time() });
		module:send(st.reply(stanza));
		send_status(entry, #queue, wg);
		if not S.timers[name] then
			S.timers[name] = module:add_timer(wg.interval or 1, function () return tick(name); end);
		end
		return true;
	end);

	module:hook("iq-set/bare/" .. WG .. ":depart-queue", function (event)
		local stanza = event.stanza;
		local queue, removed = S.queues[jid_split(stanza.attr.to) or ""] or {}, false;
		for i = #queue, 1, -1 do if queue[i].jid == stanza.attr.from then table.remove(queue, i); removed = true; end end
		if not removed then
			-- a plain error, without the depart-queue child the app's provider would parse
			module:send(st.error_reply(stanza, "cancel", "item-not-found", "not in the queue"));
			return true;
		end
		table.insert(S.queue_log, { event = "depart", user = stanza.attr.from, workgroup = stanza.attr.to, time = os.time() });
		-- FPDepartQueueIQProvider reads until </departure-requested>
		module:send(st.reply(stanza):tag("depart-queue", { xmlns = WG }):tag("departure-requested"));
		return true;
	end);
	return;
end

---------------------------------------------------------------------------------------------
-- Accounts, rosters, vCards: written into prosody's storage at start (storage is fresh per run).
do
	local accounts, vcards, rosters = module:open_store("accounts"), module:open_store("vcard"), module:open_store("roster");
	local roster = {};
	for _, u in ipairs(D.users) do
		accounts:set(u.id, { password = u.password });
		local v = st.stanza("vCard", { xmlns = "vcard-temp" })
			:text_tag("FN", u.name):text_tag("NAME", u.name):text_tag("NICKNAME", u.nickname);
		if u.title then v:text_tag("TITLE", u.title); end
		if u.mobile then v:tag("TEL"):tag("CELL"):up():text_tag("NUMBER", u.mobile):up(); end
		local photo = read_file(u.photo);
		if photo then v:tag("PHOTO"):text_tag("TYPE", "image/png"):text_tag("BINVAL", base64(photo)):up(); end
		vcards:set(u.id, st.preserialize(v));
		roster[u.id] = { [false] = { version = 1, pending = {} } };
	end
	for _, pair in ipairs(D.roster or {}) do
		local a, b, group = pair[1], pair[2], pair[3];
		roster[a][b .. "@" .. domain] = { subscription = "both", name = users[b].name, groups = { [group] = true } };
		roster[b][a .. "@" .. domain] = { subscription = "both", name = users[a].name, groups = { [group] = true } };
	end
	for id, r in pairs(roster) do rosters:set(id, r); end
end

-- The workgroup agent sits in its rooms as <agent>@<domain>/workgroup without a client: drop
-- what the rooms send it, or the bounce would make the room kick it.
module:hook("message/full", function (event)
	local to = event.stanza.attr.to;
	if not prosody.full_sessions[to] and to:match("/workgroup$") then return true; end
end, 10);

-- A login with the same resource replaces the old session with a bare <conflict/>, as the app
-- expects of the company's server: Smack 3.2.1 names a stream error after its last child, so
-- prosody's <text/> after <conflict/> would make it "stream:error (text)".
module:hook("pre-session-close", function (event)
	local r = event.reason;
	if type(r) == "table" and r.condition == "conflict" then r.text = nil; end
end);

-- Group rooms of the data, created once the MUC component is up.
local function muc() return prosody.hosts["conference." .. domain].modules.muc; end
local function get_room(room_jid)
	local m = muc();
	return m.get_room_from_jid(room_jid) or m.create_room(room_jid);
end
module:hook_global("server-started", function ()
	for _, r in ipairs(D.rooms or {}) do
		local room = get_room(r.id .. "@conference." .. domain);
		room:set_name(r.name); room:set_description(r.name); room:set_persistent(true);
		room:set_affiliation(true, r.owner .. "@" .. domain, "owner");
		for _, m in ipairs(r.members or {}) do room:set_affiliation(true, m .. "@" .. domain, "member"); end
	end
end);

---------------------------------------------------------------------------------------------
-- Custom IQs sent without 'to' (handled for the account) or to the domain.
local function handle(xmlns, name, fn)
	local function h(event)
		local reply = fn(event.stanza, event.origin, event.stanza.tags[1]);
		if reply then event.origin.send(reply); end
		return true;
	end
	module:hook("iq/self/" .. xmlns .. ":" .. name, h);
	module:hook("iq/host/" .. xmlns .. ":" .. name, h);
end

local function module_tag(parent, m)
	return parent:tag("module", { id = m.id, name = m.name, visibility = m.visible == false and "false" or "true",
		url = m.url, icon = m.icon }):up();
end

handle("jabbe:iq:mobileConfig", "query", function (stanza, origin, q)
	if users[origin.username].config == false then return error_reply(stanza, q, "item-not-found", "no configuration"); end
	local mobile = st.stanza("mobile"):text_tag("client", client_base);
	for _, m in ipairs(D.modules) do module_tag(mobile, m); end
	mobile:tag("android");
	for _, t in ipairs(D.tabs or {}) do mobile:tag("tab", { id = t }):up(); end
	return st.reply(stanza):tag("query", { xmlns = "jabbe:iq:mobileConfig" }):add_child(mobile);
end);

handle("jabbe:iq:mobileConfigEx", "query", function (stanza)
	local q = st.reply(stanza):tag("query", { xmlns = "jabbe:iq:mobileConfigEx" })
		:text_tag("client", client_base)
		:text_tag("activateProtocolVersion", tostring(D.config.activate_protocol))
		:text_tag("organizationMode", tostring(D.config.organization_mode == true))
		:text_tag("voiceMessageEnabled", tostring(D.config.voice_messages == true))
		:tag("modules");
	for _, m in ipairs(D.modules) do module_tag(q, m); end
	q:up():tag("android");
	for _, t in ipairs(D.tabs or {}) do q:tag("tab", { id = t }):up(); end
	return q;
end);

-- Module counts. An id naming a module is answered with its count; any other id (or none) is
-- answered id="" without a count, and every module's count follows as an itemCount IQ push.
local push_iq;
local function item_count(xmlns)
	return function (stanza, origin, q)
		local id = q.attr.id;
		local r = st.reply(stanza);
		if id and modules[id] then
			return r:tag("query", { xmlns = xmlns, type = "itemCount", id = id, unDealedItemCount = count_of(origin.username, id) });
		end
		origin.send(r:tag("query", { xmlns = xmlns, type = "itemCount", id = "" }));
		for _, m in ipairs(D.modules) do
			push_iq(origin.username, st.stanza("pushMsg", { xmlns = "jabbe:iq:mobileModule", id = m.id, type = "itemCount",
				unDealedItemCount = count_of(origin.username, m.id) }));
		end
	end;
end
handle("jabbe:iq:mobileModule", "query", item_count("jabbe:iq:mobileModule"));
local QMIC = "http://apexsoft.com.cn/xmpp/extend-protocol/query-module-itemcount";
handle(QMIC, "query", item_count(QMIC));

local function icon_data(name)
	local file = name and (D.icons or {})[name];
	local png = read_file(file);
	return png and base64(png);
end

local IMG = "http://apexsoft.com.cn/xmpp/extend-protocol/base/image";
handle(IMG, "query", function (stanza, _, q)
	local name = q.attr["icon-name"];
	local echo = st.stanza("query", { xmlns = IMG, ["icon-name"] = name });
	local b64 = icon_data(name) or (modules[name or ""] and icon_data(modules[name].icon));
	if not b64 then return error_reply(stanza, echo, "item-not-found", "no such icon"); end
	return st.reply(stanza):add_child(echo:text_tag("icon-content", b64));
end);

handle("jabbe:iq:mobileModuleIcon", "query", function (stanza, _, q)
	local id = q.attr.id;
	local echo = st.stanza("query", { xmlns = "jabbe:iq:mobileModuleIcon", id = id });
	local b64 = modules[id or ""] and icon_data(modules[id].icon);
	if not b64 then return error_reply(stanza, echo, "item-not-found", "no such module icon"); end
	return st.reply(stanza):add_child(echo:tag("icon", { iconBinval = b64 }));
end);

handle("jabbe:iq:queryUser", "query", function (stanza, _, q)
	local filter = (q.attr.filter or ""):lower();
	local r = st.reply(stanza):tag("query", { xmlns = "jabbe:iq:queryUser" });
	for _, u in ipairs(D.users) do
		if u.id:lower():find(filter, 1, true) or u.name:lower():find(filter, 1, true) then
			r:tag("item", { jid = u.id .. "@" .. domain, name = u.name }):up();
		end
	end
	return r;
end);

-- Company contacts (app decides the wire): request <query xmlns='jabbe:iq:defaultContacts'
-- hash='H'/>; the full list is always sent, hash = SHA-1 hex of lines jid\tname\tmobile\tgroup.
handle("jabbe:iq:defaultContacts", "query", function (stanza)
	local lines, people = {}, {};
	for _, u in ipairs(D.users) do if u.org then people[#people + 1] = u; end end
	table.sort(people, function (a, b) return a.id < b.id; end);
	for _, u in ipairs(people) do
		lines[#lines + 1] = table.concat({ u.id .. "@" .. domain, u.name, u.mobile or "", u.org }, "\t") .. "\n";
	end
	local r = st.reply(stanza):tag("query", { xmlns = "jabbe:iq:defaultContacts", hash = sha1(table.concat(lines), true) });
	for _, u in ipairs(people) do
		r:tag("item", { jid = u.id .. "@" .. domain, name = u.name, mobile = u.mobile }):text_tag("group", u.org):up();
	end
	return r;
end);

-- Activation: a one-time token for the user into the web stand-in.
local function activated_url(user, page, base)
	page = (page or ""):gsub("^phonegap:", "");
	if page == "" then page = D.web.home; end
	if not page:match("^https?://") then
		base = (base and base:match("^https?://")) and base:gsub("/$", "") or client_base;
		page = base .. (page:sub(1, 1) == "/" and "" or "/") .. page;
	end
	local token = uuid():gsub("-", "");
	S.tokens[token] = { user = user, url = page, issued = os.time() };
	return page .. (page:find("?", 1, true) and "&" or "?") .. "token=" .. token;
end

local LBS = "http://www.apexsoft.com.cn/IM/livebos-service#1.0";
handle(LBS, "activate", function (stanza, origin, q)
	-- the host names the web system the token is for: without it there is none to choose
	if (q.attr.host or "") == "" then
		return error_reply(stanza, st.stanza("activate", { xmlns = LBS }), "bad-request", "no host");
	end
	return st.reply(stanza):tag("activate", { xmlns = LBS,
		serviceUrl = activated_url(origin.username, q.attr.url, q.attr.host) });
end);

handle("jabbe:iq:services", "activateUrl", function (stanza, origin, q)
	local page = q.attr.originalUrl;
	if (page == nil or page == "") and modules[q.attr.id or ""] then page = modules[q.attr.id].url; end
	if page and page:match("^contacts:") then page = nil; end
	return st.reply(stanza):tag("activateUrl", { xmlns = "jabbe:iq:services",
		activatedUrl = activated_url(origin.username, page) });
end);

handle("jabbe:iq:checkVersion", "checkVersion", function (stanza, origin, q)
	local v, code = tonumber(q.attr.version) or 0, "0";
	for _, row in ipairs(D.version.error_codes or {}) do
		if not row.below or v < row.below then code = row.code; break; end
	end
	return st.reply(stanza):tag("checkVersion", { xmlns = "jabbe:iq:checkVersion", version = tostring(D.version.latest),
		resource = q.attr.resource, errorCode = code, ["client-ip"] = origin.ip,
		updateurl = http_base .. "/update/cowork.properties" });
end);

-- Group invitation answers (sent as IQ get by the app).
local function answer(action)
	return function (stanza, origin, q)
		local a = q.attr;
		local user = (a.userId and a.userId:find("@")) and jid_bare(a.userId) or origin.username .. "@" .. domain;
		local room_jid = jid_bare((a.groupId or ""):match("^[^/]*"));
		local rec = { action = action, user = user, groupId = a.groupId, nickName = a.nickName,
			inviter = a.inviter, reason = a.reason, from = stanza.attr.from, time = os.time() };
		if action == "accept" and room_jid and room_jid:find("@") then
			local room = get_room(room_jid);
			local aff = room and room:get_affiliation(user);
			if room and (aff == nil or aff == "none" or aff == "outcast") then
				room:set_affiliation(true, user, "member", a.reason);
			end
			rec.affiliation = room and room:get_affiliation(user);
		end
		table.insert(S.invitations, rec);
		return st.reply(stanza);
	end;
end
handle("jabbe:iq:group", "joinGroup-accept", answer("accept"));
handle("jabbe:iq:group", "joinGroup-reject", answer("reject"));

-- Location (app decides the wire): <query xmlns='jabbe:iq:myLocation'> with <latitude>,
-- <longitude>, <accuracy>, <time> children, or with <stop/>. An upload after stop clears it.
handle("jabbe:iq:myLocation", "query", function (stanza, origin, q)
	local loc = S.locations[origin.username] or { places = array(), stopped = false };
	S.locations[origin.username] = loc;
	if q:get_child("stop") then
		loc.stopped = true;
	else
		loc.stopped = false;
		table.insert(loc.places, { latitude = q:get_child_text("latitude"), longitude = q:get_child_text("longitude"),
			accuracy = q:get_child_text("accuracy"), time = q:get_child_text("time") });
	end
	return st.reply(stanza);
end);

---------------------------------------------------------------------------------------------
-- Server pushes
function push_iq(user, child)
	local n = 0;
	for _, s in ipairs(online(user)) do
		module:send(st.iq({ type = "set", from = domain, to = s.full_jid, id = uuid() }):add_child(st.clone(child)));
		n = n + 1;
	end
	return n;
end

local function push_message(user, attrs, msgtype)
	local sessions = online(user);
	local function msg(to)
		return st.message({ from = domain, to = to, type = msgtype or D.message_type, id = uuid() })
			:tag("pushMsg", attrs):up();
	end
	for _, s in ipairs(sessions) do module:send(msg(s.full_jid)); end
	if #sessions > 0 then return { sent = #sessions }; end
	local ok = module:fire_event("message/offline/handle", { username = user, origin = prosody.hosts[module.host],
		stanza = msg(user .. "@" .. domain) });
	return { sent = 0, stored = ok and true or false };
end

---------------------------------------------------------------------------------------------
-- HTTP
local function params(request)
	local p = {};
	for _, s in ipairs { request.url.query or "", (request.headers.content_type or ""):find("urlencoded") and request.body or "" } do
		if s:find("=") then for k, v in pairs(http_util.formdecode(s)) do if type(k) == "string" then p[k] = v; end end end
	end
	return p;
end

local function esc(s) return (tostring(s):gsub("[<>&\"']", { ["<"] = "&lt;", [">"] = "&gt;", ["&"] = "&amp;", ['"'] = "&quot;", ["'"] = "&#39;" })); end

local function session_of(request)
	local sid = (request.headers.cookie or ""):match(D.web.cookie .. "=([^;%s]+)");
	local s = sid and S.sessions[sid];
	if s and os.time() - s.last < (D.web.session_lifetime or 3600) then s.last = os.time(); return s, sid; end
	return nil, sid;
end

local function page_html(user, path, query)
	local u = users[user] or { name = user };
	local title = path;
	for _, m in ipairs(D.modules) do if m.url:gsub("^phonegap:", "") == path then title = m.name; end end
	local body = {};
	for _, t in ipairs((D.todos or {})[user] or {}) do
		local href = ("%s/touch/plugins/directInvokeWorkflow.jsp?Source=cowork&wfid=%d&stepId=%d"):format(D.web.path, t.workid, t.stepid);
		if tostring(t.workid) == query.wfid and tostring(t.stepid) == query.stepId then title = t.title; end
		body[#body + 1] = ('<li><a href="%s">%s</a></li>'):format(esc(href), esc(t.title));
	end
	for _, a in ipairs(D.attachments or {}) do
		body[#body + 1] = ('<li><a class="attachment" href="%s/attachment/%s">%s</a></li>'):format(D.web.path, a.id, esc(a.name));
	end
	return ([[<!DOCTYPE html><html><head><meta charset="utf-8"><title>%s</title><script>
var LBUI={CoWork:{FeedPublishRequest:function(text,img,imgName){var x=new XMLHttpRequest();
x.open("POST","%s/feed");x.setRequestHeader("Content-Type","application/x-www-form-urlencoded");
x.send("text="+encodeURIComponent(text)+"&imgName="+encodeURIComponent(imgName||"")+"&img="+encodeURIComponent(img||""));
document.getElementById("feed").textContent=text;return true;},invokeMultipleTabBar:function(){}}};
</script></head><body><h1>%s</h1><p id="user">用户：%s（%s）</p><p id="page">页面：%s</p><ul>%s</ul><p id="feed"></p></body></html>]])
		:format(esc(title), D.web.path, esc(title), esc(u.name), esc(user), esc(path), table.concat(body));
end

local function serve_page(event, path)
	local request, response = event.request, event.response;
	local query = params(request);
	local user;
	local t = query.token and S.tokens[query.token];
	local live = session_of(request);
	if query.token and t and t.used and live and live.user == t.user then
		user = t.user; -- a reload of a used token's page, with that user's live session
	elseif query.token then
		if not t or t.used or os.time() - t.issued > (D.web.token_lifetime or 300) then
			response.status_code = 403;
			return "token invalid or used";
		end
		t.used = os.time();
		local sid = uuid():gsub("-", "");
		S.sessions[sid] = { user = t.user, created = os.time(), last = os.time() };
		response.headers.set_cookie = ("%s=%s; Path=%s"):format(D.web.cookie, sid, D.web.path);
		user = t.user;
	else
		if not live then response.status_code = 403; return "login required"; end
		user = live.user;
	end
	response.headers.content_type = "text/html; charset=utf-8";
	return page_html(user, "/" .. (path or ""), query);
end

local function serve_attachment(event, id)
	local a = attachments[id or ""];
	local body = a and read_file(a.file);
	if not body then return 404; end
	local s = session_of(event.request);
	table.insert(S.downloads, { id = id, user = s and s.user, time = os.time() });
	local h = event.response.headers;
	h.content_type = a.type or "application/octet-stream";
	h.content_disposition = ('attachment;filename="%s"'):format(a.name);
	h.axadr_attachment_encoding = "UTF-8";
	h.size = tostring(#body);
	if a.office then
		for k, v in pairs(a.office) do h[k] = v; end
		h.uploadurl = client_base .. "/upload";
	end
	return body;
end

-- multipart/form-data: stores the file part, records the text fields
local function serve_upload(event)
	local request = event.request;
	local boundary = (request.headers.content_type or ""):match("boundary=\"?([^\";]+)");
	local body, s = request.body or "", session_of(request);
	local rec = { user = s and s.user, fields = {}, time = os.time() };
	if boundary then
		local sep, pos = "--" .. boundary, 1;
		while true do
			local a = body:find(sep, pos, true);
			if not a then break; end
			local b = body:find("\r\n" .. sep, a + #sep, true);
			if not b then break; end
			local part = body:sub(a + #sep + 2, b - 1);
			local head, content = part:match("^(.-)\r\n\r\n(.*)$");
			if head then
				local name, filename = head:match('name="([^"]*)"'), head:match('filename="([^"]*)"');
				if filename then
					rec.name, rec.size = filename, #content;
					rec.path = ("%s/uploads/%d-%s"):format(scratch, #S.uploads + 1, filename:gsub("[^%w%.%-_]", "_"));
					local f = io.open(rec.path, "wb");
					if f then f:write(content); f:close(); else rec.path = nil; end
				elseif name then
					rec.fields[name] = content;
				end
			end
			pos = b + 2;
		end
	end
	table.insert(S.uploads, rec);
	return rec.path and "1" or "0";
end

-- prosody 0.12.3's HTTP parser ignores chunked request bodies, and the app's office-edit upload
-- streams chunked (HttpURLConnection.setChunkedStreamingMode): de-chunk requests before they
-- reach the parser, turning them into Content-Length requests.
do
	local listener = require "net.http.server".listener;
	if not listener.cowork_dechunk then
		local incoming, conns = listener.onincoming, setmetatable({}, { __mode = "k" });
		listener.cowork_dechunk = true;
		function listener.onincoming(conn, data)
			local c = conns[conn] or { buf = "", left = 0 };
			conns[conn], c.buf = c, c.buf .. data;
			while #c.buf > 0 do
				if c.left > 0 then -- body of a plain request: pass on
					local n = math.min(c.left, #c.buf);
					c.left = c.left - n;
					incoming(conn, c.buf:sub(1, n)); c.buf = c.buf:sub(n + 1);
				elseif c.head then -- chunked body: collect
					local size, start = c.buf:match("^(%x+)[^\r\n]*\r\n()");
					if not size then break; end
					size = tonumber(size, 16);
					if size == 0 then
						local e = c.buf:find("\r\n\r\n", start - 2, true);
						if not e then break; end
						local body = table.concat(c.body);
						c.buf = c.buf:sub(e + 4);
						incoming(conn, c.head .. "\r\nContent-Length: " .. #body .. "\r\n\r\n" .. body);
						c.head, c.body = nil, nil;
					elseif #c.buf >= start + size + 1 then
						table.insert(c.body, c.buf:sub(start, start + size - 1));
						c.buf = c.buf:sub(start + size + 2);
					else break; end
				else -- request head
					local e = c.buf:find("\r\n\r\n", 1, true);
					if not e then break; end
					local head = c.buf:sub(1, e - 1);
					c.buf = c.buf:sub(e + 4);
					if head:lower():find("\r\ntransfer%-encoding:%s*chunked") then
						c.head, c.body = head:gsub("\r\n([^\r\n]*)", function (l)
							if l:lower():match("^transfer%-encoding:") then return ""; end
						end), {};
					else
						c.left = tonumber(head:lower():match("\r\ncontent%-length:%s*(%d+)")) or 0;
						incoming(conn, head .. "\r\n\r\n");
					end
				end
			end
		end
	end
end

module:depends("http");
module:provides("http", { name = "livebos", default_path = D.web.path, route = {
	["GET /touch/plugins/validateSession.jsp"] = function (event)
		local s, sid = session_of(event.request);
		table.insert(S.validations, { sid = sid, user = s and s.user, live = s ~= nil, time = os.time() });
		return s and "keep connecting" or "session invalid";
	end;
	["GET /attachment/*"] = serve_attachment;
	["POST /attachment/*"] = serve_attachment;
	["POST /upload"] = serve_upload;
	["POST /feed"] = function (event)
		local p, s = params(event.request), session_of(event.request);
		table.insert(S.feeds, { user = s and s.user, text = p.text, imgName = p.imgName, time = os.time() });
		return "1";
	end;
	["GET /*"] = serve_page;
} });

local function apk_name() return ("cowork-%d.apk"):format(D.version.latest); end
module:provides("http", { name = "update", default_path = "/update", route = {
	["GET /cowork.properties"] = function (event)
		event.response.headers.content_type = "text/plain; charset=utf-8";
		return ("version=%d\nfile=/update/%s\nupdate_date=%s\n"):format(D.version.latest, apk_name(), tostring(D.version.update_date == true));
	end;
	["GET /*"] = function (event, name)
		local body = name == apk_name() and read_file(D.version.file);
		if not body then return 404; end
		event.response.headers.content_type = "application/vnd.android.package-archive";
		return body;
	end;
} });

local function state_json()
	local on = {};
	for _, u in ipairs(D.users) do
		for _, s in ipairs(online(u.id)) do on[u.id] = on[u.id] or {}; table.insert(on[u.id], s.full_jid); end
	end
	local queues = {};
	for name, q in pairs(S.queues) do
		queues[name] = array();
		for _, e in ipairs(q) do table.insert(queues[name], e.jid); end
	end
	return json.encode({ online = on, locations = S.locations, queues = queues, queue_log = S.queue_log,
		invitations = S.invitations, tokens = S.tokens, sessions = S.sessions, validations = S.validations,
		uploads = S.uploads, downloads = S.downloads, feeds = S.feeds, counts = D.counts or {} });
end

local function api(fn)
	return function (event)
		local p = params(event.request);
		event.response.headers.content_type = "application/json";
		if not (p.user and users[p.user]) then event.response.status_code = 400; return '{"error":"unknown user"}'; end
		return json.encode(fn(p, p.user));
	end;
end

local function pick(p, keys)
	local t = {};
	for _, k in ipairs(keys) do t[k] = p[k]; end
	return t;
end

module:provides("http", { name = "stub", default_path = "/stub", route = {
	["GET /state"] = function (event) event.response.headers.content_type = "application/json"; return state_json(); end;
	["POST /push-message"] = api(function (p, user)
		return push_message(user, pick(p, { "id", "type", "title", "url", "params", "messgae" }), p.msgtype);
	end);
	["POST /push-module"] = api(function (p, user)
		local attrs = pick(p, { "id", "type", "title", "url", "unDealedItemCount" });
		attrs.xmlns = "jabbe:iq:mobileModule";
		return { sent = push_iq(user, st.stanza("pushMsg", attrs)) };
	end);
	["POST /push-ticket"] = api(function (p, user)
		local attrs = pick(p, { "msg", "type", "stepid", "workid" });
		attrs.xmlns, attrs.type = "jabbe:iq:livebosTicket", attrs.type or "workflow";
		return { sent = push_iq(user, st.stanza("activate", attrs)) };
	end);
	["POST /set-count"] = api(function (p, user)
		if not (p.module and modules[p.module] and tonumber(p.count)) then return { error = "module and count needed" }; end
		D.counts = D.counts or {};
		D.counts[user] = D.counts[user] or {};
		D.counts[user][p.module] = tonumber(p.count);
		return { sent = push_iq(user, st.stanza("pushMsg", { xmlns = "jabbe:iq:mobileModule", id = p.module,
			type = "itemCount", unDealedItemCount = count_of(user, p.module) })) };
	end);
	["POST /kick"] = api(function (p, user)
		local sessions = online(user);
		for _, s in ipairs(sessions) do
			if p.condition then s:close({ condition = p.condition, text = p.text });
			else s.conn:close(); end
		end
		return { kicked = #sessions };
	end);
} });
