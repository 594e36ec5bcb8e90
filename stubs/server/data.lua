-- data.lua: the data of the stand-in for the company's XMPP server plug-ins and web system
-- (LiveBOS). mod_cowork.lua computes every answer from this table; nothing is canned there.
-- It is domain-independent: JIDs are <id>@<domain>, rooms <id>@conference.<domain>,
-- workgroups <id>@workgroup.<domain>, URLs http://127.0.0.1:<http port><web.path>.
-- A run can bring its own file: stubs/server/run start --data FILE. File names below are
-- relative to this file's folder (then to stubs/server).
-- Wire details the app's code leaves open are decided on the app's side; where this file fixes
-- one, the comment says "app decides:".
return {
	-- Accounts. password: XMPP login (SASL PLAIN). name: directory name, vCard NAME/FN;
	-- nickname: vCard NICKNAME; mobile: vCard TEL/CELL and default-contacts mobile (leave out
	-- for none); photo: vCard PHOTO (tiny PNG); title: vCard TITLE; org: group path in the
	-- company contacts, app decides: '/' separates first and second level. config = false: the
	-- plain configuration IQ (jabbe:iq:mobileConfig) answers the account an error, its query echoed.
	users = {
		{ id = "zhangsan", password = "zhangsan", name = "张三", nickname = "三哥",
		  mobile = "13800000001", photo = "files/photo-zhangsan.png", title = "工程师",
		  org = "研发中心/移动组" },
		{ id = "lisi", password = "lisi", name = "李四", nickname = "小李", org = "研发中心/平台组" },
		{ id = "wangwu", password = "wangwu", name = "王五", nickname = "老王",
		  mobile = "13800000003", org = "市场部" },
		{ id = "test", password = "test", name = "测试", nickname = "test",
		  mobile = "13800000009", org = "市场部" },
		{ id = "kefu", password = "kefu", name = "客服小美", nickname = "小美",
		  mobile = "4008000000", org = "客服中心" },
		{ id = "lucy", password = "lucy", name = "Lucy", nickname = "Lucy", org = "市场部", config = false },
	},
	-- Seeded rosters: each pair is mutual (subscription both), in the named roster group.
	roster = {
		{ "zhangsan", "lisi", "同事" }, { "zhangsan", "wangwu", "同事" },
		{ "zhangsan", "test", "测试" }, { "lisi", "wangwu", "同事" }, { "zhangsan", "lucy", "同事" },
	},

	-- Web system (LiveBOS) stand-in. The configuration IQs hand out
	-- client = http://127.0.0.1:<http port><path> (no trailing slash); the app puts it in pref
	-- livebos_IP and builds <client>/touch/plugins/validateSession.jsp from it.
	web = {
		path = "/livebos",
		home = "/touch/index.jsp",      -- page for an activation without url or module
		cookie = "JSESSIONID",          -- session cookie set after a token check
		token_lifetime = 300,           -- seconds a one-time token stays usable
		session_lifetime = 3600,        -- seconds a session cookie stays live
	},
	-- Configuration IQ values (jabbe:iq:mobileConfigEx).
	config = {
		activate_protocol = 2,          -- 1: livebos-service#1.0 activate; 2: jabbe:iq:services
		organization_mode = true,
		voice_messages = true,
	},
	-- Modules (mobileConfig/mobileConfigEx <module id name visibility url icon>).
	-- visible = false is sent as visibility="false" (the app drops it).
	-- url rule (app decides): a url starting with "contacts:" opens the company-contacts screen;
	-- "phonegap:<page>" opens the Cordova web view on <page>; any other url is a web page.
	-- Relative pages (/touch/...) are resolved against the client base when activated.
	modules = {
		{ id = "todo", name = "待办流程", url = "/touch/workflow/todo.jsp", icon = "todo.png" },
		{ id = "mail", name = "邮件", url = "/touch/mail/inbox.jsp", icon = "mail.png" },
		{ id = "contacts", name = "通讯录", url = "contacts:", icon = "contacts.png" },
		{ id = "news", name = "公司新闻", url = "phonegap:/touch/news/index.html", icon = "news.png" },
		{ id = "report", name = "报表", visible = false, url = "/touch/report/index.jsp", icon = "report.png" },
	},
	tabs = { "todo", "contacts" },    -- <android><tab id/>: module ids that get their own tab
	-- Undealt item counts per user and module (jabbe:iq:mobileModule, query-module-itemcount,
	-- itemCount pushes). Missing means 0. Never use module id "chatlist" (the app's own).
	counts = {
		zhangsan = { todo = 2, mail = 5 },
		lisi = { todo = 1 },
	},
	-- Icon name -> PNG file (image query by icon-name; mobileModuleIcon by module id uses the
	-- module's icon name). Tiny solid-colour PNGs.
	icons = {
		["todo.png"] = "files/todo.png", ["mail.png"] = "files/mail.png",
		["contacts.png"] = "files/contacts.png", ["news.png"] = "files/news.png",
		["report.png"] = "files/report.png",
	},
	-- To-do items per user, listed on the todo page; workid/stepid make the workflow page
	-- /touch/plugins/directInvokeWorkflow.jsp?Source=cowork&wfid=<workid>&stepId=<stepid>.
	todos = {
		zhangsan = {
			{ title = "采购申请审批", workid = 1001, stepid = 2 },
			{ title = "请假申请审批", workid = 1002, stepid = 1 },
		},
		lisi = { { title = "报销单审核", workid = 2001, stepid = 3 } },
	},
	-- Attachments linked from every page: GET/POST <client>/attachment/<id>, sent with
	-- Content-Disposition: attachment;filename="<name>" (app decides: the name is the text
	-- between the quotes), AxAdr-Attachment-Encoding: UTF-8 (the name's bytes), size and
	-- Content-Length. office = extra headers of the office-edit flow, which also gets an
	-- uploadUrl header pointing at <client>/upload (answers "1" when stored).
	attachments = {
		{ id = "report", name = "周报.txt", file = "files/report.txt", type = "text/plain" },
		{ id = "contract", name = "合同.doc", file = "files/contract.doc", type = "application/msword",
		  office = { needcoworkdownload = "true", flowtablename = "HT_CONTRACT", flowinstid = "1001", fatachindex = "0" } },
	},
	-- Version policy (jabbe:iq:checkVersion, app decides: plain unprefixed attributes).
	-- updateurl = http://127.0.0.1:<http port>/update/cowork.properties, a properties file
	-- (version, file, update_date); file is a path on the same host:port, the app prefixes it.
	version = {
		latest = 20,
		file = "files/cowork-update.apk",   -- served as /update/cowork-<latest>.apk
		update_date = false,
		-- errorCode by the client's version: the first row whose below > version wins.
		error_codes = { { below = 10, code = "2" }, { below = 20, code = "1" }, { code = "0" } },
	},
	-- Group rooms (jabbe:iq:group answers). Accepting an invitation makes the user a member.
	rooms = {
		{ id = "project", name = "项目组", owner = "zhangsan", members = { "lisi" } },
	},
	-- Customer-service workgroups (http://jabber.org/protocol/workgroup) at <id>@workgroup.<domain>.
	-- After join-queue the user gets a queue-status every interval seconds (time = position *
	-- mean_wait); after invite_after updates at position 1 the agent (a user above) opens room
	-- <id>-<user>-<n>@conference.<domain>, joins it as nick, says greeting, and the user is invited.
	workgroups = {
		support = { agent = "kefu", nick = "客服小美", mean_wait = 90, interval = 1, invite_after = 3,
		            greeting = "您好，请问有什么可以帮您？" },
	},
	-- Type of the server's messages: pushMsg (P1) and workgroup queue-status / invitation.
	-- headline keeps Smack's ChatManager from opening chats; offline pushes are still stored.
	message_type = "headline",
}
