// Talks to the local server: /NESCH?type=sub sends name and value pairs (each one p parameter, in
// order) and answers an HTML fragment; /NESCH?type=cmd runs a command and answers an empty body.

function pairQuery(names, values) {
    var q = "";
    for (var i = 0; i < names.length; i++)
        q += "&p=" + encodeURIComponent(names[i]) + "&p=" + encodeURIComponent(values[i]);
    return q;
}

// The form's named fields, in page order. A field whose current value the page was never told
// and the user did not edit is left out, so an unknown value is not overwritten with nothing.
function formQuery() {
    var fields = document.getElementById("inputs").elements;
    var names = [], values = [];
    for (var i = 0; i < fields.length; i++)
        if (fields[i].name && fields[i].getAttribute("data-known")) {
            names.push(fields[i].name);
            values.push(fields[i].value);
        }
    return pairQuery(names, values);
}

function send(url, done) {
    var req = new XMLHttpRequest();
    req.onreadystatechange = function () {
        if (req.readyState === 4 && done)
            done(req.status === 200 ? req.responseText : null);
    };
    req.open("GET", url, true);
    req.send();
}

function showResult(html) {
    document.getElementById("result").innerHTML = html === null ? "request failed" : html;
}

// The answer is a table of rows: a cell with lockey="<name>" (the label), then the value. Empty
// fields of the same name take that value.
function fillInputs() {
    var cells = document.querySelectorAll("#result td[lockey]");
    for (var i = 0; i < cells.length; i++) {
        var field = document.getElementById("inputs").elements[cells[i].getAttribute("lockey")];
        var value = cells[i].nextElementSibling;
        if (!field || !value) continue;
        if (field.value === "") field.value = value.textContent;
        field.setAttribute("data-known", "1");
    }
}

function submitValues() {
    send("/NESCH?type=sub" + formQuery(), showResult);
}

// The server translates the labels when it sends the page, so the page is loaded again.
function changeLanguage(lang) {
    send("/NESCH?type=sub" + pairQuery(["language"], [lang]), function () {
        window.location.reload();
    });
}

// The server answers a report as a download, so the page stays.
function openReport() {
    window.location.href = "/NESCH?type=sub&report=1" + formQuery();
}

function sendCommand(cmd) {
    send("/NESCH?type=cmd&cmd=" + cmd + "&p=", null);
}

// On load the current values come back from a submit with no pairs.
window.addEventListener("load", function () {
    document.getElementById("inputs").addEventListener("input", function (e) {
        e.target.setAttribute("data-known", "1");
    });
    send("/NESCH?type=sub", function (html) {
        showResult(html);
        fillInputs();
    });
});
