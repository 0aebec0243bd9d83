// Fills the fertilizer form: contents in percent of N, P2O5, K2O, B, Cu, Fe, MgO, Mn, S, Zn and CaO,
// the unit (kg of one bag or load), the price of one unit and whether the fertilizer was found.
var fertData = ['[vl:1]', '[vl:2]', '[vl:3]', '[vl:4]', '[vl:5]', '[vl:6]', '[vl:7]', '[vl:8]', '[vl:9]', '[vl:10]', '[vl:11]'];
$('#fertN').val(fertData[0]);
$('#fertP').val(fertData[1]);
$('#fertK').val(fertData[2]);
$('#fertB').val(fertData[3]);
$('#fertCu').val(fertData[4]);
$('#fertFe').val(fertData[5]);
$('#fertMgO').val(fertData[6]);
$('#fertMn').val(fertData[7]);
$('#fertS').val(fertData[8]);
$('#fertZn').val(fertData[9]);
$('#fertCaO').val(fertData[10]);
$('#fertUnit').val('[vl:12]');
$('#fertPrice').val('[vl:13]');
compSetEnabled('#fertPrice', [vl:14]);
