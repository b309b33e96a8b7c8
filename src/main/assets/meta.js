/*
 * Functions the browser calls in the page right after injecting this file: getHTMLJS() and
 * redirectLinkis() at page finish (TATWebViewClient.onPageFinished), blobDownload(url) for blob:
 * downloads (TATWebView's download listener). textreflowjq.js defines the same functions when
 * they are missing, since either injection can be switched off. Plain ASCII only: the file is
 * injected through window.atob.
 */
(function () {
    // Hands the page's markup to the HTMLOUT bridge (TATWebView.HtmlJSInterface.getHTML).
    if (!window.getHTMLJS) {
        window.getHTMLJS = function () {
            window.HTMLOUT.getHTML('<html>' + document.documentElement.innerHTML + '</html>');
        };
    }
    // On a link-wrapper page (linkis.com, ln.is), which shows the shared page in a frame, goes
    // to the wrapped link itself. Elsewhere it does nothing.
    if (!window.redirectLinkis) {
        window.redirectLinkis = function () {
            var wrapper = /^(https?:\/\/)?([^\/]*\.)?(linkis\.com|ln\.is)(\/|$)/i;
            if (!wrapper.test(location.hostname)) {
                return;
            }
            var frames = document.getElementsByTagName('iframe');
            for (var i = 0; i < frames.length; i++) {
                var src = frames[i].src;
                if (/^https?:\/\//i.test(src) && !wrapper.test(src)) {
                    location.replace(src);
                    return;
                }
            }
        };
    }
    // Reads a blob: URL of this page into a data URL and starts the download of
    // tapandtrust_download:tapandtrust_download%7C<name>%7C<mime>%7C<data URL> (%7C is '|'),
    // which the download listener hands to WebViewActivity.downloadFile. The name is the download
    // attribute of the page's link to the blob, else the blob's id.
    if (!window.blobDownload) {
        window.blobDownload = function (url) {
            var xhr = new XMLHttpRequest();
            xhr.open('GET', url, true);
            xhr.responseType = 'blob';
            xhr.onload = function () {
                var blob = xhr.response;
                var reader = new FileReader();
                reader.onloadend = function () {
                    var name = url.substring(url.lastIndexOf('/') + 1);
                    var links = document.getElementsByTagName('a');
                    for (var i = 0; i < links.length; i++) {
                        if (links[i].href === url && links[i].getAttribute('download')) {
                            name = links[i].getAttribute('download');
                        }
                    }
                    var link = document.createElement('a');
                    link.href = 'tapandtrust_download:tapandtrust_download%7C' + name + '%7C'
                        + (blob.type || 'application/octet-stream') + '%7C' + reader.result;
                    link.setAttribute('download', name);
                    document.body.appendChild(link);
                    link.click();
                    document.body.removeChild(link);
                };
                reader.readAsDataURL(blob);
            };
            xhr.send();
        };
    }
})();
