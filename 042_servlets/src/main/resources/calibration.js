// Monitor calibration: the size of a credit card (ISO/IEC 7810 ID-1) on the screen gives the
// millimetres per pixel, kept in the cookies dalvelia.mmPixX and dalvelia.mmPixY that the viewer reads.
var calibration = {
	width: 85.6,
	height: 53.98,
	init: function() {
		var m = document.cookie.match(/dalvelia\.mmPixX=([0-9.]+)/);
		if (m)
			document.getElementById("size").value = Math.round(calibration.width / parseFloat(m[1]));
		calibration.resize();
	},
	resize: function() {
		var card = document.getElementById("card");
		var w = parseInt(document.getElementById("size").value);
		card.style.width = w + "px";
		card.style.height = Math.round(w * calibration.height / calibration.width) + "px";
	},
	save: function() {
		var w = parseInt(document.getElementById("size").value);
		var mmPix = calibration.width / w;
		var expires = "; path=/; max-age=" + (10 * 365 * 24 * 3600);
		document.cookie = "dalvelia.mmPixX=" + mmPix + expires;
		document.cookie = "dalvelia.mmPixY=" + mmPix + expires;
		document.getElementById("done").textContent = "Saved: " + mmPix.toFixed(4) + " mm per pixel. Reload the viewer.";
	}
};
