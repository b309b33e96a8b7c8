/*
 * pageXurl: lists the addresses a page links to and loads, in a window it opens.
 * Injected into a tab by the rating screen's Analyze button (DO_ACTION 2); the browser shows the
 * window in its add-on panel, and a link followed there opens in the tab.
 * Plain ASCII only: the browser inserts this file through window.atob.
 */
(function () {
    var doc = document;

    function absolute(url) {
        var a = doc.createElement('a');
        a.href = url;
        return a.href;
    }

    function escapeHtml(text) {
        return String(text).replace(/&/g, '&amp;').replace(/</g, '&lt;')
            .replace(/>/g, '&gt;').replace(/"/g, '&quot;');
    }

    // Unique http(s) addresses of the attribute attr of the elements the selector finds, in page order.
    function collect(selector, attr) {
        var seen = {}, list = [], nodes = doc.querySelectorAll(selector), i, value;
        for (i = 0; i < nodes.length; i++) {
            value = nodes[i].getAttribute(attr);
            if (!value) {
                continue;
            }
            value = absolute(value);
            if (!/^https?:/i.test(value) || seen.hasOwnProperty(value)) {
                continue;
            }
            seen[value] = true;
            list.push(value);
        }
        return list;
    }

    var groups = [
        ['Links', collect('a[href], area[href]', 'href')],
        ['Frames', collect('iframe[src], frame[src]', 'src')],
        ['Images', collect('img[src]', 'src')],
        ['Scripts', collect('script[src]', 'src')],
        ['Style sheets', collect('link[rel~="stylesheet"][href]', 'href')]
    ];

    var total = 0, body = '', g, i, list;
    for (g = 0; g < groups.length; g++) {
        list = groups[g][1];
        if (list.length === 0) {
            continue;
        }
        total += list.length;
        body += '<h2>' + groups[g][0] + ' (' + list.length + ')</h2><ol>';
        for (i = 0; i < list.length; i++) {
            body += '<li><a href="' + escapeHtml(list[i]) + '">' + escapeHtml(list[i]) + '</a></li>';
        }
        body += '</ol>';
    }
    if (total === 0) {
        body = '<p>No addresses found on this page.</p>';
    }

    var html = '<!DOCTYPE html><html><head><meta charset="utf-8">'
        + '<meta name="viewport" content="width=device-width, initial-scale=1">'
        + '<title>pageXurl</title><style>'
        + 'body{font-family:sans-serif;font-size:14px;margin:8px;color:#212121;}'
        + 'h1{font-size:16px;}h2{font-size:15px;color:#0099ff;margin:12px 0 4px;}'
        + 'ol{padding-left:24px;margin:0;}li{margin:4px 0;word-break:break-all;}'
        + 'a{color:#3f51b5;}</style></head><body>'
        + '<h1>' + total + ' addresses on ' + escapeHtml(doc.location.href) + '</h1>'
        + body + '</body></html>';

    var win = window.open('', '_blank');
    if (!win) {
        console.warn('pageXurl: the window could not be opened');
        return;
    }
    win.document.open();
    win.document.write(html);
    win.document.close();
})();
