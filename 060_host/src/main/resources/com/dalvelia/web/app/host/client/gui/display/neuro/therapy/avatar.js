// The avatar of the therapy display: a plain figure drawn with BabylonJS on the canvas "avatarCanvas", its
// legs swinging with the gait cycle. The panel injects this script and calls the methods it hangs on its own
// script element.
(function (self) {
	var engine, scene, legL, legR;

	self.isSupported = function () {
		return document.getElementById("avatarCanvas") != null;
	};

	// The figure is built from plain shapes and loads nothing from the server.
	self.setServerURL = function (url) {
	};

	self.start = function () {
		engine = new BABYLON.Engine(document.getElementById("avatarCanvas"), true);
		scene = new BABYLON.Scene(engine);
		new BABYLON.ArcRotateCamera("camera", -Math.PI / 2, Math.PI / 2.2, 6, new BABYLON.Vector3(0, 1, 0), scene);
		new BABYLON.HemisphericLight("light", new BABYLON.Vector3(0, 1, 0), scene);
		var body = BABYLON.MeshBuilder.CreateBox("body", { width: 0.6, height: 0.8, depth: 0.3 }, scene);
		body.position.y = 1.5;
		var head = BABYLON.MeshBuilder.CreateSphere("head", { diameter: 0.35 }, scene);
		head.position.y = 2.1;
		legL = createLeg("legL", -0.15);
		legR = createLeg("legR", 0.15);
		engine.runRenderLoop(function () {
			scene.render();
		});
	};

	// A leg hangs from the hip at height 1.1 and turns around it.
	function createLeg(name, x) {
		var leg = BABYLON.MeshBuilder.CreateBox(name, { width: 0.2, height: 1.1, depth: 0.2 }, scene);
		leg.setPivotPoint(new BABYLON.Vector3(0, 0.55, 0));
		leg.position = new BABYLON.Vector3(x, 0.55, 0);
		return leg;
	}

	// s: the position in the gait cycle, 0..360 degrees; the legs swing against each other by up to 25 degrees.
	self.setSync = function (s) {
		var a = 25 * Math.PI / 180 * Math.sin(s * Math.PI / 180);
		legL.rotation.x = a;
		legR.rotation.x = -a;
	};

	self.setClearColor = function (r, g, b) {
		scene.clearColor = new BABYLON.Color4(r, g, b, 1);
	};
})(document.currentScript);
