/*
 * Runs a side-scrolling platform game as a Processing sketch, with a built-in level editor: a
 * player, a small companion named Cubby and an orange move through a Box2D world. setup creates a
 * zero-gravity physics world, the audio channels, the image sets, the camera and the menu, then
 * loadLevel fills the shared object lists from a level XML file. Each draw frame steps Box2D, then
 * updates and draws every object in a fixed order. Characters add their own gravity to their
 * velocity and write their positions back to their bodies; every pixel coordinate is divided by WS
 * before it reaches the physics. Event methods such as throwing the orange, hugging and level
 * transitions change the states of Cubby, the orange, the player and the camera. Edit mode lets
 * props be dragged, resized, added, removed and saved back in the same XML format.
 */
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.io.PrintWriter;
import java.util.ArrayList;

import krister.Ess.AudioChannel;
import krister.Ess.Ess;

import org.jbox2d.collision.shapes.CircleDef;
import org.jbox2d.collision.shapes.PolygonDef;
import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.Body;
import org.jbox2d.dynamics.BodyDef;

import pbox2d.PBox2D;

import processing.core.PApplet;
import processing.core.PImage;
import processing.data.XML;

 
 
 
 
 
/**
 * All game state lives in fields of this sketch, so the inner classes below read and change box2d,
 * camera, player, the object lists and the flags directly instead of passing them around.
 */
public class Cubby1_2_5 extends PApplet{


	// USER-WARE STATE VARIABLES


		
		ArrayList boundary;		
		/**
		 * Raw lists whose elements are cast back to Boundary, Crate, BackgroundLayer, Foreground
		 * and Platform wherever they are read. destroyAllObjects replaces each list with a new one
		 * on every level load, so a reference kept across a load points at the old contents.
		 */
		ArrayList crate;
		ArrayList backgrounds;
		ArrayList foreground;
		ArrayList platform;

		/**
		 * While true, props run their drag logic, boundaries and the goal become visible,
		 * background layers are skipped and the cursor never hides.
		 */
		boolean editMode					= false;

		/**
		 * Reset by resetLevelRequiredPaperwork on each load; on level 1 it decides the vignette
		 * flicker and the camera framing, and it stops Cubby being moved away from the orange.
		 */
		boolean didPlayerPickUpOrangeThisLevel		= false;
		boolean isPaused 					= false;
		/**
		 * While true, keyPressed ignores the arrow and space keys; CubbyMom's constructor and the
		 * level 5 ending set it.
		 */
		boolean isCutScene					= false;
		/**
		 * Set by beginLevelTransitionOut and cleared by the next load; it blocks a second
		 * transition and lets drawCoverFade load the next level once the fade is opaque.
		 */
		boolean isLevelTransitioningOut		= false;
		boolean reloadingSameLevel;



		


		// manually tracked key downs, so several keys can be held at once
		boolean[]			keyDown	= new boolean[19];
		/**
		 * Modifier flags kept apart from keyDown, so setAllKeyDownsToFalse leaves them untouched.
		 */
		boolean keyDown_ALT;			boolean keyDown_CONTROL;			boolean keyDown_SHIFT;



	// CORE OBJECTS


		PBox2D box2d;

		Cubby cubby;
		CubbyMom cubbyMom;
		Player player;

		Camera camera;

		Goal goal;
		Start start;

		Orange orange;

		Crate crateGrabbing;
		Crate grabbableCrate;

		MainMenu mainMenu;


		
		
	// UNIVERSAL OBJECT VARIABLES



		Prop propSelected;

		float clickXOffset;
		float clickYOffset;
		
		/**
		 * Positions and sizes are divided by WS before Box2D's pixel-to-world conversion and
		 * multiplied by it after reading back, so the physics sees the scene at one sixth of its
		 * drawn size; a crate at x 600 enters Box2D as 100.
		 */
		static float WS = 6; //world scale

		/**
		 * Alpha of the full-screen cover rectangle, changed by coverFadeTransparencyDelta each
		 * frame and held at or above 0.
		 */
		float coverFadeTransparency;
		float coverFadeTransparencyDelta;
		int coverFadeColor;

		/**
		 * framesMousePressed counts consecutive pressed frames, so a test of less than 2 catches
		 * only the first frame of a click; framesMouseIdle counts frames without mouse movement.
		 */
		int framesMousePressed; int framesMouseIdle;

		/**
		 * Grows by one each frame and drops to 0 when UP is pressed; Player.update compares it
		 * with jumpBufferFrames to jump on landing.
		 */
		int framesSinceJumpKey;

		/**
		 * Overwritten by the loadLevel(0) call in setup before any frame is drawn.
		 */
		int currentLevel = 4;
		/**
		 * Index into musics of the track last chosen by playMusic; the hug and ending code pause,
		 * resume or stop this channel.
		 */
		int currentMusicTrack;

		AudioChannel[] musics;

		AudioChannel hug_sfx;

		PrintWriter output; // file saving




	// IMAGES
		
		PImage cubbyStanding_img;	PImage[] cubbyIdle_img;		PImage[] cubbyIdleSad_img;
		PImage[] cubbyWalk_img;		PImage[] cubbyWalkSad_img;	PImage[] cubbyJump_img;	
		PImage playerStanding_img;	PImage[] playerIdle_img;		
		PImage[] playerWalk_img;	PImage[] playerJump_img;

		PImage cubbyPlayerHug_img;	

		PImage crate_img;
		PImage enter_img; PImage exit_img;
		PImage orange_img;
		PImage startButton_img;	PImage vignette_img;		PImage whiteVignette_img;


	





	// _________________________________
	// SETUP


		public void setup() {
			
			size(1024, 740, P3D);
			smooth();
			colorMode(HSB);
			frameRate(50);
			rectMode(CENTER);
			smooth();
			
			// loading notice
			background(132, 32, 100);
			fill(200);
			textAlign(CENTER, CENTER);
			textSize(52);
			text("loading...", width/2, height/2);

			// Forwards wheel rotation to mouseWheel, whose body is empty, so the wheel currently
			// does nothing.
			addMouseWheelListener(new MouseWheelListener() {
				public void mouseWheelMoved(MouseWheelEvent mwe) {
					mouseWheel(mwe.getWheelRotation());
				}}); 

			// set up physics world
			box2d = new PBox2D(this);
			box2d.createWorld();
			// Box2D gravity is off; PhysicsObject.applyGravity supplies a per-object pull instead,
			// so only the characters and the orange are pulled down and crates get no gravity.
			box2d.setGravity(0, 0);
			
			// setup Ess audio engine
			Ess.start(this);
			// Track indices used by playMusic and setLevelSpecificStates: 0, 1 and 2 follow the
			// order of these three files.
			musics = new AudioChannel[3];
			musics[0] = new AudioChannel(sketchPath + "/data/sounds/city.mp3");
			musics[1] = new AudioChannel(sketchPath + "/data/sounds/forest.mp3");
			musics[2] = new AudioChannel(sketchPath + "/data/sounds/cubbyLeaves.mp3");
			hug_sfx = new AudioChannel(sketchPath + "/data/sounds/hug.mp3");


			// setup obect ArrayLists
			boundary 	= new ArrayList();
			crate 		= new ArrayList();
			backgrounds	= new ArrayList();
			foreground	= new ArrayList();
			platform 	= new ArrayList();


			// call all essential functions
			loadImages();

			
			
			// The camera must exist before loadLevel, which calls camera.reset. Level 0 is built
			// here behind the active menu, and the start button loads it again.
			camera = new Camera();
			mainMenu = new MainMenu();
			loadLevel(0);
		}
	

		
		
		

		
		
		
		
		
// _________________________________
// DRAW
	



		public void draw() {

			// Edge detection for clicks rests on this counter: dragMeMath and the menu accept a
			// press only while it is below 2.
			if (mousePressed) {framesMousePressed ++;}
			else {framesMousePressed = 0;}
			
			if (mouseX==pmouseX && mouseY==pmouseY) {
				framesMouseIdle ++;
			}
			else {
				framesMouseIdle = 0;
			}

			framesSinceJumpKey ++;

			// Hide mouse when in play mode
			if (editMode || framesMouseIdle <= 60) {
				cursor();
			} else {
				noCursor();
			}

			if (mainMenu.active) {

				background(0);
				mainMenu.draw();
				// Resets the view to Processing's default camera, so the menu is drawn in plain
				// screen coordinates whatever the game camera last did.
				camera.drawDefault();

			} else if (isPaused) {



			} else {

				// The physics step runs first, so every object below reads the body positions
				// produced this frame before pushing new velocities for the next step.
				box2d.step();

				drawBackground();
				
				for (int i=0; i<boundary.size(); i++) {
					Boundary r = (Boundary) boundary.get(i);
					r.draw();
				}

				// math copies each crate's body position and angle into its fields before it is
				// drawn.
				for (int i=0; i<crate.size(); i++) {
					Crate c = (Crate) crate.get(i);
					c.math();
					c.draw();
				}

				for (int i=0; i<platform.size(); i++) {
					Platform p = (Platform) platform.get(i);
					p.draw();
				}

				goal.draw();
				start.draw();
				
				// The mother updates before Cubby, and Cubby before the player, so states one of
				// them sets (such as WAITING setting Cubby to WALKING_TO_MOM) take effect for the
				// next one in the same frame.
				if (cubbyMom!=null) {
					cubbyMom.update();
					cubbyMom.draw();
				}
				if (cubby!=null) {
					cubby.update();
					cubby.draw();
				}

				player.update();
				player.draw();
				
				for (int i=0; i<foreground.size(); i++) {
					Foreground f = (Foreground) foreground.get(i);
					f.draw();
				}	

				// The orange updates after the player and Cubby, so when it is pinned to one of
				// them it uses this frame's position.
				if (orange!=null) {
					orange.update();
					orange.draw();
				}
				
				drawCoverFade();

				// Four huge black rectangles hide everything outside the screen-sized window
				// around the camera, which shows when zoomed out. With rectMode CENTER the top one
				// spans camera.y-7.5*height to camera.y-0.5*height, exactly up to the view's top
				// edge; the other three match it on each side.
				fill(0);
				noStroke();
				rect(camera.x, camera.y-height*4, width*12, height*7);
				rect(camera.x, camera.y+height*4, width*12, height*7);
				rect(camera.x-width*4, camera.y, width*7, height*12);
				rect(camera.x+width*4, camera.y, width*7, height*12);

				// The camera is positioned after the world is drawn, and the vignette uses the
				// same camera.x and camera.y to sit on the visible screen.
				camera.draw();
				drawVignette();
			}
		}




		
	public void drawBackground() {
		// Level 0 opens with camera.z at 10000, so the backdrop stays dark until the zoom eases
		// below 5000.
		if (camera.z>5000) {
			background(10);
		} else {
			background(250);
		}
		
		if (!editMode) {
			for (int i=0; i<backgrounds.size(); i++) {
				BackgroundLayer bg = (BackgroundLayer) backgrounds.get(i);
				bg.draw();
			}
		}
	}




	public void drawVignette() {
		// Converts the camera centre into the world position of the screen's top-left corner.
		drawVignette(camera.x-width/2, camera.y-height/2);
	}
	
	public void drawVignette(float x, float y) {
		// Below 20 frames per second the vignette is skipped entirely.
		if (frameRate > 20) {
			
			// Flicker on levels 0 and 5, and on level 1 until the orange is picked up: alpha is
			// usually 100 to 120, and on about 8% of frames 30 to 40 more is added, up to 160.
			if (currentLevel == 0 || currentLevel == 5 || (currentLevel == 1 && !didPlayerPickUpOrangeThisLevel)) {
				float adjust = random(0, 20);
				if (random(0, 1) < 0.08f) adjust += random(30, 40);
				tint(255, 100 + adjust);
			} else {
				tint(255, 80);
			}
			// z of 1 puts the image just in front of the world drawn at z 0; the translate is
			// undone by hand since no matrix is pushed.
			translate(x, y, 1);
			image(vignette_img, 0, 0, width, height);
			translate(-x, -y, -1);
			noTint();
		}
	}





	public void drawWhiteVignette() {
		drawWhiteVignette(camera.x-width/2, camera.y-height/2);
	}
	
	public void drawWhiteVignette(float x, float y) {
		tint(255, 100);
		// The tint is set and cleared even when the low frame rate skips the image.
		if (frameRate > 20) image(whiteVignette_img, x, y, width, height);
		noTint();
	}





	public void drawCoverFade() {
		if(coverFadeTransparency>=0 ) {
			// The fade moves by delta each frame and never goes below 0. Fading out from 255 at -3
			// takes 85 frames; fading in from 0 at 2 reaches 255 after 128 frames.
			coverFadeTransparency = max(0, 	coverFadeTransparency + coverFadeTransparencyDelta);
			if (coverFadeTransparency>=0) {
				fill(coverFadeColor, coverFadeTransparency);
				noStroke();
				rect(camera.x, camera.y, width, height);
			}
			// Once an outgoing fade is opaque, the next level loads; loading clears
			// isLevelTransitioningOut and restarts the fade from 255, so this fires once.
			if (isLevelTransitioningOut && coverFadeTransparency>=255) loadLevel(currentLevel+1);
		}
	}






	
	
	
	
	
	// _________________________________
	// EVENTS
	
	
	
	
	
	public void onPlayerThrowOrange() {
		// Called by Orange.throwMeFromPlayer after the throw velocity is set, so the copied vector
		// is the throw itself; fetchingOutMath launches Cubby with it 10 frames later. Copying
		// into a new Vec2 keeps later changes to the orange's velocity out of Cubby's jump.
		cubby.framesUntilJumpAfterOrange = 10;
		cubby.state = Cubby.FETCHING_OUT;
		cubby.orangeJumpVel = new Vec2(orange.body.getLinearVelocity().x, orange.body.getLinearVelocity().y);
	}


	/**
	 * Reached from fetchingOutMath when the orange's centre is inside Cubby's box; from then on
	 * the orange is pinned to Cubby and drawn by Cubby.draw.
	 */
	public void cubbyPickUpOrange() {
		cubby.state = Cubby.FETCHING_IN;
		orange.state = Orange.WITH_CUBBY;
	}


	/**
	 * Reached from fetchingInMath when Cubby's box overlaps the player's; the orange returns to
	 * floating over the player's head.
	 */
	public void cubbyGiveOrangeToPlayer() {
		cubby.state = Cubby.FOLLOW_PLAYER;
		orange.state = Orange.WITH_PLAYER;
		didPlayerPickUpOrangeThisLevel = true;
	}


	/**
	 * Reached from Player.update when the player walks into a thrown orange. On level 1 the camera
	 * also zooms back in from its distant framing.
	 */
	public void playerPickUpOrange() {
		cubby.state = Cubby.FOLLOW_PLAYER;
		orange.state = Orange.WITH_PLAYER;
		didPlayerPickUpOrangeThisLevel = true;

		if (currentLevel == 1) {
			camera.zTarget = 0;
		}
	}


	public void onPlayerHugCubby() {
		// 160 frames is 3.2 seconds at the sketch's 50 frames per second.
		onPlayerHugCubby(160);
	}
	/**
	 * Both player counters are set to d: framesUntilHugComplete drives the hug image and ends the
	 * hug through onHugEnd, and framesUntilControllable blocks movement for the same span.
	 */
	public void onPlayerHugCubby(int d) {
		musics[currentMusicTrack].pause();
		hug_sfx.play();

		// Lowers the view by 100 px and zooms in by 200; onHugEnd restores both targets.
		camera.yTarget = height/2 + 100;
		camera.zTarget = -200;
		player.framesUntilHugComplete = d;
		player.framesUntilControllable = d;
		cubby.state = Cubby.HUGGING;
		cubby.body.setLinearVelocity(new Vec2(0, 0));
		// Only the player's vertical speed is cleared, so a hug started while walking keeps the
		// horizontal drift, which ground friction then slows.
		player.body.setLinearVelocity(new Vec2(player.body.getLinearVelocity().x, 0));

		// Turns the player to face Cubby; ties put the player facing left.
		if (player.x < cubby.x) {
			player.direction = 1;
		} else {
			player.direction = -1;
		}
	}


	/**
	 * Called by Player.updateImage on the frame the hug counter reaches 0.
	 */
	public void onHugEnd() {
		musics[currentMusicTrack].resume();
		camera.zTarget = 0;
		camera.yTarget = height/2;
	}

	
	/**
	 * Starts the fade to black that ends the level: from 0, delta 1 on level 0 needs 255 frames to
	 * become opaque and delta 2 elsewhere needs 128.
	 */
	public void beginLevelTransitionOut() { //beginning of end
		isLevelTransitioningOut = true;
		coverFadeTransparency = 0;
		if (currentLevel == 0) {
			coverFadeTransparencyDelta = 1;
		} else {
			coverFadeTransparencyDelta = 2;
		}
	}
	
	
	/**
	 * Starts the chosen track unless its channel's state already equals 2 and stops every other
	 * channel whose state equals 2; looping is passed straight to the Ess play call.
	 */
	public void playMusic(int track, int looping) {
		currentMusicTrack = track;
		for (int i=0; i<musics.length; i++) {
			if (i==currentMusicTrack) {
				if (musics[i].state != 2) {
					musics[i].play(looping);
				}
			} else if (musics[i].state == 2) {
				musics[i].stop();
			}
		}
	}


	/**
	 * The default passes -1 as the looping argument.
	 */
	public void playMusic(int track) {
		playMusic(track, -1);
	}
	
	
	
	
	
	// _________________________________
	// INPUTS


	public void keyPressed() {			
		// During cutscenes the movement, jump, hug and throw keys are ignored, but the mode, pause
		// and level keys below still work.
		if (!isCutScene) {
			// Alt+Left in edit mode steps back one level, never below 0; Alt+Right steps forward
			// with no upper check.
			if (keyCode==LEFT)	{keyDown[0] = true; if (keyDown_ALT && editMode && currentLevel>0) {loadLevel(-- currentLevel);}}
			// The !keyDown[1] test ignores key repeats while UP is held. Coyote time: a player who
			// walked off a ledge 4 frames ago has framesSinceOnGround 4, below 6, and can still
			// jump. The key time resets even when no jump happens, for the landing buffer in
			// Player.update.
			if (keyCode==UP)	{if (!keyDown[1] && player!=null && (player.isOnGround||player.framesSinceOnGround<player.coyoteFrames)) player.jump(); keyDown[1] = true; framesSinceJumpKey = 0;}
			if (keyCode==DOWN)	{
				// Down starts a hug only on its first press and only while the player's and
				// Cubby's boxes overlap on both axes.
				if (!keyDown[2] && player!=null && cubby!=null && abs(cubby.x-player.x)<cubby.w/2+player.w/2 && abs(cubby.y-player.y)<cubby.h/2+player.h/2) onPlayerHugCubby();
				keyDown[2] = true;
			}
			if (keyCode==RIGHT)	{keyDown[3] = true; if (keyDown_ALT && editMode) {loadLevel(++ currentLevel);}}
			// Space throws only while the orange floats over the player.
			if (key==' ') {if (!keyDown[4] && orange!=null && orange.state==Orange.WITH_PLAYER) {orange.throwMeFromPlayer();} keyDown[4] = true;}
		}
		
		if (keyCode==ALT) {keyDown_ALT = true;}
		if (keyCode==CONTROL) {keyDown_CONTROL = true;}
		if (keyCode==SHIFT) {keyDown_SHIFT = true;}

		// Outside edit mode p pauses; in edit mode the same key rotates the selected prop instead.
		if (!editMode && (key=='p'||key=='P')) {isPaused = !isPaused;}
		
		// Tab or uppercase E toggles edit mode.
		if (keyCode==TAB || key=='E') {editMode = !editMode;}



		// CAMERA FXS----------------------------

		if (editMode) {

			// SAVE-LEVEL
			if (keyDown_CONTROL && (keyCode==83) || (key=='`')) {
				saveLevel(currentLevel);
			}
	
	
	
			// REMOBING  OBJECTS-------------------------------
	
			if (propSelected!=null && keyPressed && keyCode==DELETE) {
				if (propSelected.type=="boundary") 		propSelected.removeMe();
				if (propSelected.type=="crate") 		propSelected.removeMe();
				if (propSelected.type=="foreground")	foreground.remove(propSelected);
				if (propSelected.type=="platform") 		platform.remove(propSelected);
				propSelected = null;
			}
	
	
	
			
			// MODIFYING OBJECTS-------------------------------
	
			if (propSelected!=null) {
	
				// Unshifted keys resize by 20 px and their shifted versions by 1 px, so fine and
				// coarse steps share a key.
				if (key=='='){propSelected.h += 20;}
				if (key=='\''){propSelected.h -= 20;}
	
				if (key=='['){propSelected.w -= 20;}
				if (key==']'){propSelected.w += 20;}
	
				if (key=='+'){propSelected.h += 1;}
				if (key=='"'){propSelected.h -= 1;}
	
				if (key=='{'){propSelected.w -= 1;}
				if (key=='}'){propSelected.w += 1;}
	
				// Each press turns the selected prop by 0.005 radians.
				if (key=='p') {propSelected.rotation-=0.005f;}
				if (key=='o') {propSelected.rotation+=0.005f;}
	
				// Adding the prop again and then removing its first occurrence moves it to the end
				// of the list, so it is drawn after the other boundaries.
				if (match(propSelected.type, "boundary")!=null && key=='.') {
					boundary.add(propSelected);
					boundary.remove(propSelected);
				}
			}
	
	
	
	
			// ADDING OR ABSTRACTING OBJECTS---------------------------
	
			if (key=='G') {boundary.add(new Boundary(camera.x, height/2, 200, 200, 0));}
			if (key=='C') {crate.add(new Crate(camera.x, height/2, 64, 64, false, 5));}
			if (key=='T') {platform.add(new Platform(camera.x, height/2, 110));}
	
			// In edit mode c toggles camera following; in play mode c only turns it back on.
			if (key=='c') {camera.followPlayer = !camera.followPlayer;}
			
		}

		else {
			if (key=='c') {camera.followPlayer = true;}	
		}

		// Enter reloads the current level from its file.
		if (keyCode==ENTER) {loadLevel(currentLevel);}

		// Setting key to 0 stops Processing's default quit on Escape; the key toggles the pause
		// instead.
		if (key==ESC) {
			key = 0;
			isPaused = !isPaused;
		}

		// Digit keys 0 to 5 jump straight to that level in any mode.
		if (key=='0') {loadLevel(0);}
		else
		if (key=='1') {loadLevel(1);}
		else
		if (key=='2') {loadLevel(2);}
		else
		if (key=='3') {loadLevel(3);}
		else
		if (key=='4') {loadLevel(4);}
		else
		if (key=='5') {loadLevel(5);}

	}
	
	
	
	
	
	
	
	/**
	 * Releases are handled even during cutscenes, so keys let go during one do not stay down.
	 */
	public void keyReleased() {
		if (keyCode==LEFT)	keyDown[0] = false;
		if (keyCode==UP)	keyDown[1] = false;
		if (keyCode==DOWN)	keyDown[2] = false;
		if (keyCode==RIGHT)	keyDown[3] = false;
		if (key==' ')		keyDown[4] = false;
		
		if (keyCode==ALT)	keyDown_ALT = false;
		if (keyCode==CONTROL)	keyDown_CONTROL = false;
		if (keyCode==SHIFT)	keyDown_SHIFT = false;
	}
	
	
	
	/**
	 * Clears only the arrow and space flags; Alt, Control and Shift keep their state.
	 */
	public void setAllKeyDownsToFalse() {
		for (int i=0; i<keyDown.length; i++) {
			keyDown[i] = false;
		}
	}
	
	
	
	
	
	
	public void mousePressed() {
		// The press position stays here for Camera.draw's right-drag panning; props keep their own
		// offsets in Prop fields.
		clickXOffset = mouseX;
		clickYOffset = mouseY;
		
		if (mouseButton==RIGHT) {
			// Right-click prints the world position under the mouse and unlocks the camera so it
			// can be panned.
			println(mouseX+camera.x-width/2 + "   " + (int)(mouseY+camera.y-height/2));
			camera.followPlayer = false;
		}
	}
	
	
	
	
	public void mouseWheel(int input) {}
	
	public void stop() {
		Ess.stop();
		super.stop();
	}
	
	
	
	
	// ----------------------
	// Universal functions
	
	
	
	public boolean mouseOver_box_screen(float x, float y, float w, float h) {
		// Strict test against a box given by its centre, all in screen pixels.
		if (mouseX > x-w/2 && mouseX < x+w/2 && mouseY > y-h/2 && mouseY < y+h/2) {
			return(true);
		} else { return(false); }
	}
		
		

	public boolean mouseOver_box_world(float x, float y, float w, float h) {
		// Converts the mouse to world pixels by adding the offset of the screen's top-left corner,
		// camera.x-width/2 and camera.y-height/2; the zoom z is not part of the conversion.
		if (mouseX > x-w/2-(camera.x-width/2) && mouseX < x+w/2-(camera.x-width/2) 
		&& mouseY-(camera.y-height/2) > y-h/2 && mouseY-(camera.y-height/2) < y+h/2) {
			return(true);
		} else { return(false); }
	}
	
	
	
	








	//------------------------------
	//_______________________________________
	//                                __--¯¯ *  physics objects
	//                             __--¯ *
	//                         _--¯ *
	//_____________________--¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯¯  




	//------------------------------
	//CHARACTER



	class Character extends PhysicsObject {
		
		/**
		 * Recomputed each frame by groundDetection, first from boundaries and then from platforms.
		 */
		boolean isOnGround 			= true;
		boolean obstruction_left;
		boolean obstruction_right;

		/**
		 * Signed gaps to a platform computed in platformDetection; positive means clear of it on
		 * that side.
		 */
		float platform_left;
		float platform_right;
		float platform_above;
		float platform_below;

		/**
		 * coyoteFrames lets a jump start up to 5 frames after leaving the ground; jumpBufferFrames
		 * lets a press up to 13 frames before landing still count.
		 */
		int coyoteFrames = 6;
		int jumpBufferFrames = 14;

		int framesSinceOnGround;
		int framesOnGround;
		int framesSinceJump;
		int state;
		
		/**
		 * Per-frame increments added to x velocity by movementMath, scaled by movementSpeedScale.
		 */
		float movementSpeedAir 		= 0.24f;
		float movementSpeedGround	= 0.68f;
		float movementSpeedScale = 1;
		/**
		 * Applied every grounded frame: x velocity 5 becomes 4.4, then 3.87, and so on.
		 */
		float frictionOnGround		= 0.88f;
		float jumpForce				= 8;
		float maxXVel				= 5;
		/**
		 * groundBuffer lets feet count as grounded 1 px above a boundary top; sideBuffer ignores 6
		 * px at each side of a boundary so touching a wall is not standing on it.
		 */
		float groundBuffer 			= 1;
		float sideBuffer 			= 6;
		
		/**
		 * Divisor for animation progress; a higher value gives slower frame changes.
		 */
		int imageSwitchSpeed 		= 7;
		float imageCount 			= 0;
		PImage currentImage;




		Character() {
			super();
		}

		
		/**
		 * Ground contact is found before friction and movement so both use this frame's result;
		 * the speed cap runs after movement to limit the final velocity, and the image is chosen
		 * last from that velocity.
		 */
		public void update() {
			super.update();
			groundDetection();
			determineObstructions();
			if (isOnGround) {groundFriction();}
			movementMath();
			terminalVelocity();
			updateImage();
		}
		
		
		
		/**
		 * Hook for Player's key movement; Cubby and the mother move from their own updateState
		 * instead.
		 */
		public void movementMath() {}


		public void updateImage() {}

		
		
		public void groundFriction() {
			body.setLinearVelocity(new Vec2(body.getLinearVelocity().x*frictionOnGround, 
				body.getLinearVelocity().y));
		}
		
		
		
		/**
		 * Keeps direction but caps speed: x velocity -7 becomes 5*7/-7 = -5.
		 */
		public void terminalVelocity() {
			if (abs(body.getLinearVelocity().x)>maxXVel) {
				body.setLinearVelocity(new Vec2(maxXVel*abs(body.getLinearVelocity().x)/
				body.getLinearVelocity().x, body.getLinearVelocity().y));
			}
		}
		
		
		
		/**
		 * Overrides PhysicsObject's version and never reads the body angle. PhysicsObject.update
		 * writes this value back to the body, so any spin Box2D gives a character is discarded
		 * each frame and the tilt stays within 0.1 radians, upright in the air.
		 */
		public void updateRotation() {
			if (rotation<-0.1f) {rotation = -0.1f;}
			if (rotation>0.1f) {rotation = 0.1f;}
			if (!isOnGround) {rotation = 0;}
		}

		
		
		
		/**
		 * Every boundary's touched flag is cleared here and set again by whichever character
		 * updates last, which in draw is the player.
		 */
		public void groundDetection() {
			
			// checking ground
			isOnGround = false;
			for (int i=0; i<boundary.size(); i++) {
				Boundary r = (Boundary) boundary.get(i);
				r.touched = false;
				if (overlapsBoundary(r.x, r.y, r.w, r.h) == true) {
					isOnGround = true;
					r.touched = true;
				}
			}
			
			// Runs after the boundary pass, so a platform can set isOnGround even when no boundary
			// did.
			platformDetection();
			
			// framesOnGround equals 1 only on the landing frame, which the jump buffer relies on;
			// framesSinceOnGround drives coyote time.
			if (isOnGround) {
				framesSinceOnGround = 0;
				framesOnGround ++;
			}
			else {
				framesSinceOnGround ++;
				framesOnGround = 0;				
			}
		}




		public void platformDetection() {}


		/**
		 * Only matters while a crate is grabbed; the flags then stop key movement toward a blocked
		 * side.
		 */
		public void determineObstructions() {
			obstruction_left = false;
			obstruction_right = false;
			if (crateGrabbing!=null) {
				Crate c = crateGrabbing;

				for (int k=0; k<boundary.size(); k++) {
					Boundary b = (Boundary) boundary.get(k);
					// Rotated boundaries are skipped because the test uses unrotated boxes.
					if (b.rotation==0) {
						checkCrateObstruction(c, b.x, b.y, b.w, b.h);
					}
				}

				for (int k=0; k<crate.size(); k++) {
					Crate c2 = (Crate) crate.get(k);
					if (crateGrabbing!=c2) {
						checkCrateObstruction(c, c2.x, c2.y, c2.w, c2.h);
					}
				}
			}
		}
		
		
		
		/**
		 * Overlap test with trimmed sides: a boundary at y 740 with height 60 has its top at 710,
		 * and a character of height 120 at y 651 has its bottom at 711, past 709, so it is
		 * grounded.
		 */
		public Boolean overlapsBoundary(float otherX, float otherY, float otherW, float otherH) {
			
			if (x + w/2 > otherX - otherW/2 + sideBuffer 
			&& x - w/2 < otherX + otherW/2 - sideBuffer
			&& y + h/2 > otherY - otherH/2 - groundBuffer 
			&& y - h/2 < otherY + otherH/2 - 10) 
			{
				return(true);
			}
			else {return(false);}
		}




		public Boolean checkCrateObstruction(Crate c, float otherX, float otherY, float otherW, float otherH) {
			float ramount_crate = 3;
			float ramount_platform = 1;

			// The crate box is widened by 3 px on each side and shortened by 1 px at top and
			// bottom, so a neighbour beside it counts but the surface it rests on does not.
			if (c.x + c.w/2 + ramount_crate > otherX - otherW/2 
			&& c.x - c.w/2 - ramount_crate < otherX + otherW/2
			&& c.y + c.h/2 - ramount_platform > otherY - otherH/2 
			&& c.y - c.h/2 + ramount_platform < otherY + otherH/2) 
			{
				// A crate whose centre is right of the other box is blocked on its left side.
				if (c.x > otherX) {
					obstruction_left = true;
				} else {
					obstruction_right = true;
				}
				return(true);
			}
			else {return(false);}
		}

		


		public Boolean touchingPoint(float otherX, float otherY) {
			// Strict test: a point on the edge is not touching.
			if (x + w/2 > otherX
			&& x - w/2 < otherX
			&& y + h/2 > otherY
			&& y - h/2 < otherY) 
			{
				return(true);
			}
			else {return(false);}
		}
	}
	







	//------------------------------
	//CRATE

	class Crate extends Prop {
		/**
		 * Scratch position in pixels, refreshed by setPos each frame.
		 */
		Vec2 pos;
		/**
		 * Spawn point used by reset to place the body.
		 */
		float xReset; float yReset;
		float yTarget;
		float rotation;
		float xDragOffset;
		/**
		 * Unused by the drawing here, which draws the image at exactly w by h.
		 */
		float imageBloat_crate = 1.02f;	float imageBloat_ice = 1.12f;
		float groundBuffer = 3;
		float highlightTransparency;
		/**
		 * Set by reset from the body; Player.movementMath slows the player when a grabbed crate
		 * weighs more than 19.
		 */
		float mass;		
		Crate(float x, float y, float w, float h, boolean frictionless, float d) {
			super();
			xReset = x; yReset = y;
			this.x = x; this.y = y;
			this.w = w; this.h = h;
			this.frictionless = frictionless;
			density = d;
			// reset needs position, size, friction and density in place, so it runs after they are
			// assigned.
			reset();
			type = "crate";
		}
		
		
		public void math() {
			getBodyInfo();
			// Drag handling runs only in edit mode; in play the crate just follows its body.
			if (editMode) dragMeMath();
		}


		public void draw() {
			pushMatrix();
			translate(x, y);
			// The angle is negated because Box2D's y axis points up and the screen's points down,
			// which reverses the direction of rotation.
			rotate(-rotation);
			image(crate_img, -w/2, -h/2, w, h);
			drawHighlight();
			popMatrix();
		}
		
		
		public void setPos() {
			// Converts body coordinates back to scaled pixels, then multiplies by WS.
			pos = box2d.getBodyPixelCoord(body);
			pos.x *= WS;
			pos.y *= WS;			
		}


		public void getBodyInfo() {
			setPos();
			rotation = body.getAngle();
			// Keeps the stored angle within 0 to TWO_PI; the normalised angle is written back to
			// the body with the unchanged position.
			if (rotation<0) rotation += TWO_PI;
			if (rotation>TWO_PI) rotation -= TWO_PI;
			body.setXForm(box2d.coordPixelsToWorld(new Vec2(pos.x/WS, pos.y/WS)), rotation);
			x = pos.x;
			y = pos.y;
		}



		public void dragMeMath() {
			// A selection happens only on the first frame of a left press: pressing on the crate
			// selects it and stores the grab offset, and pressing elsewhere deselects it.
			if (mousePressed && mouseButton == LEFT && framesMousePressed < 2) {
				if (mouseOver_box_world(x, y, w, h)) {
					propSelected = this;
					isDraggingMe = true;
					clickXOffset = x-mouseX;
					clickYOffset = y-mouseY;
				} else if (propSelected == this) {
					propSelected = null;
				}
			}
			
			if (!mousePressed || propSelected != this) {isDraggingMe = false;}
			
			if (isDraggingMe) {
				// While dragged, the body is placed under the mouse with angle 0 and its motion
				// replaced by the mouse's movement, y negated for Box2D, so a released crate
				// carries the drag speed.
				body.setXForm(box2d.coordPixelsToWorld(new Vec2((mouseX+clickXOffset)/WS,(mouseY+clickYOffset)/WS)), 0);
				body.setLinearVelocity(new Vec2(mouseX-pmouseX, pmouseY-mouseY));
				body.setAngularVelocity (0);
			} 
		}


		




		public void reset() {
			
			PolygonDef polySq = new PolygonDef();
			
			// Half sizes go through the same WS scaling as positions so shape and placement match.
			float ww  = box2d.scalarPixelsToWorld(w/2)/WS;
			float hh  = box2d.scalarPixelsToWorld(h/2)/WS;
			
			Vec2 new_pos = new Vec2(xReset/WS, yReset/WS);
			
			polySq.setAsBox(ww, hh);
			
			// Category 2 with mask 2: under Box2D's filter rule crates hit boundaries and each
			// other but not characters or the orange, which are category 4 with mask 2.
			polySq.filter.categoryBits = 2;
			polySq.filter.maskBits = 2;
			
			polySq.density = density;
			
			// Ice-like crates get almost no friction; others get 0.9.
			if (frictionless) {
				polySq.friction = 0.0001f;
			} else {
				polySq.friction = 0.9f;
			}
			
			polySq.restitution = 0.1f;
			
			
			
			BodyDef bd = new BodyDef();
			bd.position.set(box2d.coordPixelsToWorld(new_pos));
			body = box2d.createBody(bd);
			body.createShape(polySq);
			body.setMassFromShapes();
			
			body.setLinearDamping(0.0f);
			body.setLinearVelocity(new Vec2(0, 0));
			body.setAngularVelocity(0);
			body.allowSleeping(false);
			
			mass = body.getMass();			
		}
	}
	






















	
	//------------------------------
	// CUBBY
	class Cubby extends Character {
		/**
		 * States 0 to 4 are handled by updateState directly; 6 to 11 form the ending chain handled
		 * in endSequenceMath.
		 */
		static final int FOLLOW_PLAYER = 0;
		static final int FETCHING_OUT = 1;
		static final int FETCHING_IN = 2;
		static final int AVOIDING_PLAYER = 3;
		static final int HUGGING = 4;

		static final int WALKING_TO_MOM = 6;
		static final int LOOKING_BACK_AT_PLAYER = 7;
		static final int GOING_FOR_A_FINAL_HUG = 8;
		static final int GIVING_A_FINAL_HUG = 9;
		static final int WALKING_BACK_TO_MOM = 10;
		static final int LEAVING_WITH_MOTHER = 11;

		/**
		 * Per-frame increments added to Cubby's x velocity in each state.
		 */
		static final float movementSpeedToOrange 			= 0.2f;
		static final float movementSpeedToPlayer 			= 0.2f;
		static final float movementSpeedToMother			= 0.02f;
		static final float movementSpeedAwayFromPlayer 		= 0.3f;
		
		float waddleOscillation = 0;
		float waddleScale = 0;

		/**
		 * Avoiding on level 1 starts when the player is within 200 px and stops past 600;
		 * following stops pushing within 120 px.
		 */
		static final float minXDistanceAvoidPlayer 			= 200f;
		static final float maxXDistanceAvoidPlayer 			= 600f;
		static final float minXDistanceFollowPlayer			= 120f;
		
		Vec2 orangeJumpVel;
		
		int framesUntilFinalHug = 150;
		int framesUntilLeave = 200;
		/**
		 * -1 lets the first grounded frame of following start a hop at once; -1 for the orange
		 * counter means no launch is pending.
		 */
		int framesUntilNextLittleHop = -1;
		int framesUntilJumpAfterOrange = -1;

		boolean isNextLittleHopTiny = false;
		boolean isRunningAwayFromPlayer = false;


		
		/**
		 * start must already exist, since Cubby spawns on it.
		 */
		Cubby() {
			super();
			
			frictionOnGround= 0.98f;
			x = start.x;
			y = start.y;
			w = 80;
			h = 70;
			rotation = 0;
			direction = 1;
			maxXVel = 5;

			// Category 4 with mask 2: Cubby hits boundaries but no crates and no other characters.
			myCategoryBits = 4;
			myMaskBits = 2;

			makeBody(new Vec2(x/WS, y/WS), w, h);
		}
		


		public void draw() {

			pushMatrix();
			translate(x, y);
			// A sway on top of the body tilt, larger at higher speed; scale(direction,1) mirrors
			// the sprite to face its way.
			rotate(rotation+sin(waddleOscillation)*waddleScale);
			scale(direction, 1);

			if (currentImage != null) {
				image(currentImage, -w/2, -h/2 + 2, w, h);
			}

			// The orange is drawn inside Cubby's mirrored frame, so the 30 px offset always lands
			// on the side Cubby faces.
			if (orange.state == Orange.WITH_CUBBY) {
				translate(30, 4);
				orange.drawOrange();
			}
			popMatrix();
		}


		@Override
		public void update() {
			super.update();

			// The phase advances with signed speed and the amplitude is 0.02 per unit: at x
			// velocity 5 the sway reaches 0.1 radians.
			waddleOscillation += body.getLinearVelocity().x*0.2f;
			waddleScale = abs(body.getLinearVelocity().x) * 0.02f;

			updateState();
		}



		/**
		 * Adds 2 to the vertical velocity through jump(float).
		 */
		public void jumpLow() {
			jump(2f);
		}

		
		/**
		 * Adds to the current vertical velocity instead of setting it, so calling it on
		 * consecutive grounded frames builds a larger hop.
		 */
		public void jump(float jumpForce) {
			body.setLinearVelocity(new Vec2( 
								body.getLinearVelocity().x, 
								body.getLinearVelocity().y + jumpForce
								));
		}



		/**
		 * Dispatches on state; any value not matched here, 6 to 11 included, falls through to
		 * endSequenceMath.
		 */
		public void updateState() {
			//-----------------
			// Follow Player
			if (state == FOLLOW_PLAYER) {
				followPlayerMath();
			} else

			//-----------------
			// Fetching Out
			if (state == FETCHING_OUT) {
				fetchingOutMath();
			} else

			//-----------------
			// Fetching IN
			if (state == FETCHING_IN) {
				fetchingInMath();
			} else

			//-----------------
			// Avoid Player in orange level
			if (state == AVOIDING_PLAYER) {
				avoidingPlayerMath();
			} else
			
			//-----------------
			// Hugging Player
			if (state == HUGGING) {
				huggingMath();
			} else


			//-----------------
			// END SEQUENCE
			endSequenceMath();
		}






		//-------------------------------------------
		// STATES -------------




		public void followPlayerMath() {
			facePlayer();

			// Outside 120 px of the player Cubby accelerates toward them; inside it stands and
			// hops while grounded.
			if (x < player.x - minXDistanceFollowPlayer || x > player.x + minXDistanceFollowPlayer) {
				body.setLinearVelocity(new Vec2( 
					body.getLinearVelocity().x + movementSpeedToPlayer*direction, 
					body.getLinearVelocity().y
				));
			} else if (isOnGround) {
				// The countdown moves only on grounded frames: a 2.5 hop, then 6 grounded frames,
				// a tiny 1.9 hop, then 30 frames, and the cycle repeats.
				framesUntilNextLittleHop --;
				if (framesUntilNextLittleHop <= 0) {
					if (isNextLittleHopTiny) {
						jump(1.9f);
						framesUntilNextLittleHop = 30;
						isNextLittleHopTiny = false;
					} else {
						jump(2.5f);
						framesUntilNextLittleHop = 6;
						isNextLittleHopTiny = true;
					}
				}
			}

			
		}





		public void fetchingOutMath() {
			// Post-decrement trace from 10: the tests see 10 down to 1 and the counter reaches 0
			// on the tenth frame, which launches Cubby with the orange's throw velocity; from the
			// eleventh frame Cubby chases the orange.
			if (framesUntilJumpAfterOrange-- > 0) {
				if (framesUntilJumpAfterOrange == 0) {
					body.setLinearVelocity(orangeJumpVel);
				}
			} else {

				faceOrange();
				body.setLinearVelocity(new Vec2( 
					body.getLinearVelocity().x + movementSpeedToOrange*direction, 
					body.getLinearVelocity().y
				));
				
				// Picks up when the orange's centre point lies inside Cubby's box.
				if (x + w/2 > orange.x 
				&& x - w/2 < orange.x 
				&& y + h/2 > orange.y 
				&& y - h/2 < orange.y) 
				{
					cubbyPickUpOrange();
				}

			}
		}





		public void fetchingInMath() {
			facePlayer();
			body.setLinearVelocity(new Vec2( 
				body.getLinearVelocity().x + movementSpeedToPlayer*direction, 
				body.getLinearVelocity().y
			));
			// Hands the orange back when Cubby's box overlaps the player's.
			if (x + w/2 > player.x - player.w/2
			&& x - w/2 < player.x + player.w/2
			&& y + h/2 > player.y - player.h/2
			&& y - h/2 < player.y + player.h/2) 
			{
				cubbyGiveOrangeToPlayer();
			}

			// jumpLow adds 2 on every grounded frame, so Cubby returns in small hops.
			if (isOnGround) {jumpLow();}
		}


		
			
		public void avoidingPlayerMath() {

			//match cubbyboy to orange
			if (currentLevel==1 && !didPlayerPickUpOrangeThisLevel && player.x > 1700) {
				body.setXForm(box2d.coordPixelsToWorld(new Vec2(3800/WS, 500/WS)), 0);
				body.setLinearVelocity(new Vec2(0, 0));

			} else {

				//avoid player
				if (isRunningAwayFromPlayer) {
					faceAwayFromPlayer();
					body.setLinearVelocity(new Vec2( 
						body.getLinearVelocity().x + movementSpeedAwayFromPlayer*direction, 
						body.getLinearVelocity().y
					));

					// Hops every grounded frame while fleeing.
					if (isOnGround) {
						jump(3f);
					}

					// Fleeing ends once Cubby is more than 600 px from the player horizontally.
					if (x < player.x - maxXDistanceAvoidPlayer || x > player.x + maxXDistanceAvoidPlayer) {
						isRunningAwayFromPlayer = false;
					}
				} else {
					// When the player comes within 200 px, Cubby leaps and the player loses
					// control for 160 frames.
					if (x > player.x - minXDistanceAvoidPlayer && x < player.x + minXDistanceAvoidPlayer) {
						jump(5f);
						isRunningAwayFromPlayer = true;
						player.framesUntilControllable = 160;
					}
				}
			}
		}
		
		
		
		public void huggingMath() {
			body.setLinearVelocity(new Vec2(0, 0));	
			// Cubby stays still until the player's hug counter runs out, then goes back to
			// following.
			if (player.framesUntilHugComplete <= 0) {
				state = FOLLOW_PLAYER;
			}
		}
		
		
		
		
		
		
		public void endSequenceMath() {

			// Ending chain: walk toward the mother, look back, hop to the player for a final hug,
			// hug, return to the mother, then leave with her.
			if (state == WALKING_TO_MOM) {
				faceMother();
				// Beyond 450 px Cubby creeps toward the mother at 0.02 per frame with vertical
				// velocity cleared; inside it waits to slow below 1 before looking back.
				if (abs(cubbyMom.x - x) > 450) {
					body.setLinearVelocity(new Vec2( 
						body.getLinearVelocity().x + movementSpeedToMother*direction, 
						0
					));
				} else if (abs(body.getLinearVelocity().x) < 1) {
					state = LOOKING_BACK_AT_PLAYER;
				}
			}


			else if (state == LOOKING_BACK_AT_PLAYER) {
				facePlayer();
				framesUntilFinalHug --;
				// From 150 the counter must pass below 0, so the look-back lasts 151 frames.
				if (framesUntilFinalHug<0) {
					state = GOING_FOR_A_FINAL_HUG;
				}
			}


			else if (state == GOING_FOR_A_FINAL_HUG) {
				// Cubby closes to within 10 px of the player, then starts the same hug the Down
				// key starts.
				if (abs(player.x - x) > 10) {
					facePlayer();
					body.setLinearVelocity(new Vec2( 
						body.getLinearVelocity().x + movementSpeedToPlayer*direction, 
						body.getLinearVelocity().y
					));

					if (isOnGround) {
						jumpLow();
					}
				} else {
					onPlayerHugCubby();
					state = GIVING_A_FINAL_HUG;
				}
			}

			else if (state == GIVING_A_FINAL_HUG) {
				// Waits for the player's hug counter to finish before walking back.
				if (player.framesUntilHugComplete <= 0) {
					state = WALKING_BACK_TO_MOM;
				}
			}


			else if (state == WALKING_BACK_TO_MOM) {
				// Within 10 px of the mother Cubby stops walking back and sets the mother leaving
				// too.
				if (abs(cubbyMom.x - x) > 10) {
					faceMother();
					body.setLinearVelocity(new Vec2( 
						body.getLinearVelocity().x + movementSpeedToPlayer*direction, 
						body.getLinearVelocity().y
					));

					if (isOnGround) {
						jump(3f);
					}
				} else {
					state = LEAVING_WITH_MOTHER;
					cubbyMom.state = CubbyMom.LEAVING;
				}
			}


			else if (state == LEAVING_WITH_MOTHER) {
				faceMother();
				body.setLinearVelocity(new Vec2( 
					body.getLinearVelocity().x + movementSpeedToPlayer*direction, 
					body.getLinearVelocity().y
				));

				if (isOnGround) {
					// A 15 boost on every grounded frame makes Cubby bound away beside the mother.
					jump(15.0f);
				}
			}
		}








		


		/**
		 * Same one-way platform logic as Player.platformDetection using the belowCubby flag, but
		 * the snap needs the bottom at or above the platform top and vertical velocity at or below
		 * 0.
		 */
		public void platformDetection() {

			for (int i=0; i<platform.size(); i++) {

				Platform p = (Platform) platform.get(i);

				platform_left = p.x - p.w/2 - w*0.5f - x - abs(body.getLinearVelocity().x*2);
				platform_right = x - (p.x + p.w/2 + w*0.5f) - abs(body.getLinearVelocity().x*2);

				platform_above = p.y - p.h/2 - (y+h/2);
				platform_below = y - (p.y + p.h/2 + h/2);

				float extra = 16;
				if (body.getLinearVelocity().y < -1) extra = 0;
				// Only the flag is set while Cubby is near or above the top, so a platform
				// approached from below never catches it.
				if (platform_above >=  -1- extra) p.belowCubby = true;
				if (platform_left >=0 || platform_right >=0) p.belowCubby = false;

				if (platform_below > -h*0.7f) p.belowCubby = false;

				if (platform_above <= 0 && p.belowCubby && (-body.getLinearVelocity().y>=0)) {
					rotation = 0;
					body.setXForm(box2d.coordPixelsToWorld(new Vec2(x/WS, (p.y - p.h/2 - h/2)/WS)), rotation);
					body.setLinearVelocity(new Vec2(body.getLinearVelocity().x, 0));

					isOnGround = true;
				} else if (platform_below > 0) {
					p.belowCubby = false;
				}
			}
		}





	
		/**
		 * Ties, where the player is at the same x, make Cubby face right.
		 */
		public void facePlayer() {
			if (player.x < x) {
				direction = -1;
			} else {
				direction = 1;
			}
		}





		public void faceAwayFromPlayer() {
			if (player.x < x) {
				direction = 1;
			} else {
				direction = -1;
			}
		}




		public void faceOrange() {
			if (orange.x < x) {
				direction = -1;
			} else {
				direction = 1;
			}			
		}



		
		public void faceMother() {
			if (cubbyMom.x < x) {
				direction = -1;
			} else {
				direction = 1;
			}			
		}

		
		
		
		
		
		//
		// IMAGES AND DRAWING
		
		@Override
		public void updateImage() {
			// While the player's hug counter is running the player shows a combined hug image, so
			// Cubby draws nothing.
			if (player.framesUntilHugComplete >= 0) {
				currentImage = null;
			} else {
				float x = body.getLinearVelocity().x;
				float y = body.getLinearVelocity().y;
				// Speeds below 0.8 count as standing still, so the idle set is used up to that
				// speed.
				if (abs(x) < 0.8f) x = 0;

				PImage[] current = new PImage[0];
				
				// States 6 to 8 (walking to the mother, looking back, going for the final hug) use
				// the sad sets.
				if (state >= WALKING_TO_MOM && state <= GOING_FOR_A_FINAL_HUG) {
					if (abs(x) < 0.1f) {
						current = cubbyIdleSad_img;
						imageCount += 4f/imageSwitchSpeed;
					} else {
						current = cubbyWalkSad_img;
						imageCount += abs(x)/imageSwitchSpeed;
					}
					// imageCount keeps growing, and the cast and modulo pick the frame: at x
					// velocity 3.5 it gains 0.5 per frame, so each of the 12 walk frames shows for
					// 2 frames.
					currentImage = current[(int) imageCount % current.length];
				} else 
				if (isOnGround) {
					if (abs(x) < 0.1f) {
						current = cubbyIdle_img;
						imageCount += 4f/imageSwitchSpeed;
					} else {
						current = cubbyWalk_img;
						imageCount += abs(x)/imageSwitchSpeed;
					}
					currentImage = current[(int) imageCount % current.length];
				} else {
					// In the air Cubby shows the first idle frame.
					currentImage = cubbyIdle_img[0];					
				}
			}
		}
	}
	

















	//-------------------------------
	// CUBBY MOM


	class CubbyMom extends Character {
		static final int ENTERING = 0;
		static final int WAITING = 1;
		static final int LEAVING = 2;

		/**
		 * Per-frame x velocity increments for entering and leaving; she stops entering within 700
		 * px of Cubby.
		 */
		static final float enteringSpeed = 0.3f;
		static final float leavingSpeed = 0.8f;
		static final float stopDistance = 700;

		/**
		 * madImage, happyImage and stompImages are loaded by this constructor, unlike the
		 * sketch-wide images.
		 */
		PImage madImage;
		PImage happyImage;
		PImage[] stompImages;

		/**
		 * Draws her 4 px lower than her box.
		 */
		int pixelOffset = 4;
		/**
		 * Remembers last frame's contact so a landing is seen only on the frame isOnGround turns
		 * true.
		 */
		boolean wasOnGround = false;

		AudioChannel stomp_sfx;

		/**
		 * goal and cubby must both exist, since she spawns on the goal and faces Cubby;
		 * setLevelSpecificStates creates Cubby first. Building her starts a cutscene.
		 */
		CubbyMom() {
			super();

			frictionOnGround = 0.4f;
			rotation = 0;
			x = goal.x;
			y = goal.y;
			w = 400;
			h = 300;

			madImage = loadImage("images/cubbyMom/cubby_mom_mad.png");
			happyImage = loadImage("images/cubbyMom/cubby_mom_happy.png");
			stompImages = new PImage[2];
			for (int i=0; i<stompImages.length; i++) {
				stompImages[i] = loadImage("images/cubbyMom/cubby_mom_mad_stomp_" + i + ".png");
				image(stompImages[i], 0, 0, 0, 0);
			}
			currentImage = madImage;
			imageSwitchSpeed = 20;

			myCategoryBits = 4;
			myMaskBits = 2;

			makeBody(new Vec2(x/WS, y/WS), w, h);

			// direction is set only here, so entering and leaving both push her the same way.
			faceCubby();

			state = ENTERING;
			isCutScene = true;

			stomp_sfx = new AudioChannel(sketchPath + "/data/sounds/stomp.mp3");
		}





		public void draw() {
			pushMatrix();
			translate(x, y);
			image(currentImage, -w/2, -h/2 + pixelOffset, w, h);
			popMatrix();
		}

		

		public void update() {
			super.update();
			updateState();
		}




		public void updateState() {
			//-----------------
			// Entering the stage
			if (state == ENTERING) {
				// Beyond 700 px from Cubby she stomps toward it, adding 5 upward on each grounded
				// frame.
				if (abs(cubby.x - x) > stopDistance) {
					float jump = 0;
					if (isOnGround) jump = 5;

					body.setLinearVelocity(new Vec2(
							body.getLinearVelocity().x + (enteringSpeed) * direction, 
							body.getLinearVelocity().y + jump
					));
					imageCount += 1;
					// One image per 20 frames: imageCount 45 gives 45/20 = 2, and 2 mod 2 picks
					// the first stomp image.
					int index = (int)(imageCount/imageSwitchSpeed) % stompImages.length;
					currentImage = stompImages[index];
				} else if (abs(body.getLinearVelocity().x) < 1) {
					state = WAITING;
					cubby.state = cubby.WALKING_TO_MOM;
					currentImage = madImage;
				}
			}

			//-----------------
			// Waiting for Cubby to walk to her
			else if (state == WAITING) {
				// She turns happy when Cubby heads back to her after the final hug.
				if (cubby.state == cubby.WALKING_BACK_TO_MOM) {
					currentImage = happyImage;
				}
			}

			//-----------------
			// Leaving with Cubby
			else if (state == LEAVING) {
				float jump = 0;
				// A 25 boost on every grounded frame gives large leaps while leaving.
				if (isOnGround) jump = 25;

				body.setLinearVelocity(new Vec2(
						body.getLinearVelocity().x + (leavingSpeed) * direction, 
						body.getLinearVelocity().y + jump
				));

				// The cutscene ends when she has passed left of the player.
				if (x < player.x) isCutScene = false;
			}

			// On each landing the camera shakes for 5 frames and the stomp sound plays.
			if (isOnGround && !wasOnGround) {
				camera.shake(5);
				stomp_sfx.play();
			}
			wasOnGround = isOnGround;
		}


		
		public void faceCubby() {
			if (cubby.x < x) {
				direction = -1;
			} else {
				direction = 1;
			}
		}
	}


	
	
	
	
	
	


	//----------------------
	// Foreground IMAGES




	class Foreground extends Prop {
		int myColor;
		String imageName;
		PImage myImage;
		float scrollMultiplier = 1f;
		
		/**
		 * The image file is loaded from the foreground folder by name; the colour values are in
		 * the sketch's HSB mode.
		 */
		Foreground(float x, float y, float w, float h, String imageName, float scrollMultiplier, float rotation, float Hue, float Saturation, float Brightness, float transparency) {
			super();
			this.x = x;
			this.y = y;
			this.w = w;
			this.h = h;
			this.imageName = imageName;
			this.scrollMultiplier = scrollMultiplier;
			myImage = loadImage("images/foreground/" + this.imageName);
			this.rotation = rotation;
			this.Hue = Hue; this.Saturation = Saturation; this.Brightness = Brightness;
			this.transparency = transparency;
			type = "foreground";
		}



		public void draw() {
			if (editMode) dragMeMath();
			
			// Tints the image with the stored hue, saturation, brightness and alpha.
			tint(color(Hue, Saturation, Brightness, transparency));
			pushMatrix();
			// Parallax offset of camera.x*(1-scrollMultiplier): with multiplier 1.5 and camera.x
			// 1000 the image shifts 500 px left, moving faster than the world; multiplier 1 leaves
			// it fixed in the world.
			translate(x + camera.x+width/2-camera.x*scrollMultiplier-width/2, y);
			rotate(rotation);
			image(myImage, -w/2, -h/2, w, h);
			drawHighlight();
			popMatrix();
			noTint();
		}
	}






	//-------------------------------------------------------------
	// GOAL
	class Goal extends Prop {
		Goal(float x, float y) {
			super();
			this.x = x;
			this.y = y;
			w = 80; 
			h = 120;
			type = "goal";
		}


		public void draw() {
			// The goal is invisible in play; in edit mode it can be dragged and is shown as a box.
			if(editMode){
				dragMeMath();
				pushMatrix();
				translate(x, y);
				drawBody();
				drawHighlight();
				popMatrix();
			}
		}


		public void drawBody() {
			// The box turns translucent while the player overlaps it.
			if (player.touchingGoal()) {
				fill(200, 255, 255, 100);
			} else {
				fill(200, 255, 255, 255);
			}
			rect(0, 0, w, h);
			noTint();
		}
	}








	//-------------------------------------------------------------
	// MAIN MENU

	class MainMenu {
		
		/**
		 * Starts true so the sketch opens on the menu; the level 5 ending sets it again.
		 */
		boolean active 			= true;
		
		PImage menuBackground;
		PImage startButtonNormal;	PImage startButtonOver;
		
		float startButtonX;	float startButtonY;
		float startButtonW; float startButtonH;
		
		/**
		 * Alpha of a black overlay that fades out over the menu.
		 */
		float blackoutTransparency = 0;

		
		MainMenu() {
			
			menuBackground			= loadImage("images/ui/intro-bg.jpg");
			startButtonNormal 		= loadImage("images/ui/intro-btn-normal.png");
			startButtonOver			= loadImage("images/ui/intro-btn-pressed.png");
				
			// Positions are the button's top-left corner, since imageMode stays at its default.
			startButtonX 			= 550;
			startButtonY 			= 400;
			startButtonW			= startButtonNormal.width;
			startButtonH 			= startButtonNormal.height;
			
			
		}



		public void draw() {
			
			image(menuBackground, 0, 0, menuBackground.width, menuBackground.height);
			
			// Hit test on the button's top-left-based rectangle in screen pixels.
			if (mouseX > startButtonX && mouseX < startButtonX+startButtonW 
			&& mouseY > startButtonY && mouseY < startButtonY+startButtonH) {
				image(startButtonOver, startButtonX, startButtonY, startButtonW, startButtonH);
				// Only the first frame of a press counts; the menu closes and level 0 loads again.
				if (mousePressed && framesMousePressed<2) {
					active = false;
					loadLevel(0);
				}
			} else {
				image(startButtonNormal, startButtonX, startButtonY, startButtonW, startButtonH);
			}

			// The overlay shrinks by 2 per frame: the 400 set by the ending stays fully opaque for
			// about 73 frames, since alpha is capped at 255, then fades over 128 more.
			if (blackoutTransparency > 0) {
				fill(0, blackoutTransparency);
				noStroke();
				rect(width/2, height/2, width, height);
				blackoutTransparency -= 2;
			}
		}
		
		
		
	}

























	//-------------------------------
	// ORANGE




	class Orange extends PhysicsObject {
		private float diameter;
		/**
		 * Starts equal to WITH_PLAYER, so a new orange floats over the player unless a level sets
		 * another state.
		 */
		private int state = 2;

		static final int FREE = 0;
		static final int WITH_CUBBY = 1;
		static final int WITH_PLAYER = 2;
		static final int HIDE = 3;

		
		/**
		 * Throw velocity in Box2D units; y is positive because Box2D's y axis points up.
		 */
		float throwVelX = 8;
		float throwVelY = 11;
		/**
		 * -1 until the first throw; Player.update allows pick-up only once it exceeds 30.
		 */
		int framesSinceThrown = -1;
		float imgDiameter;


		

		Orange() {

			super();

			x = 0;
			y = 0;
			diameter = 20;
			imgDiameter = diameter*1.5f;

			// Category 4 with mask 2: the orange hits boundaries only.
			myCategoryBits = 4;
			myMaskBits = 2;

			makeBody(new Vec2(x/WS, y/WS), diameter);
		}



		/**
		 * Builds a circle body instead of the box from PhysicsObject, after destroying any
		 * previous body. The high angular damping keeps it from spinning.
		 */
		public void makeBody(Vec2 center, float diameter) {

			killBody();
			
			CircleDef cd = new CircleDef();
			float rad = box2d.scalarPixelsToWorld(diameter*4)/WS;
			cd.radius = box2d.scalarPixelsToWorld(rad);

			if (myCategoryBits != -1) {
				cd.filter.categoryBits = myCategoryBits;
			}
			if (myMaskBits != -1) {
				cd.filter.maskBits = myMaskBits;
			}

			cd.density = 1.0f;
			cd.friction = 0.6f;
			cd.restitution = 0.3f;
			
			BodyDef bd = new BodyDef();
			bd.position.set(box2d.coordPixelsToWorld(center));
			body = box2d.createBody(bd);
			body.createShape(cd);
			body.setMassFromShapes();
			
			body.setLinearDamping(0f);
			body.setLinearVelocity(new Vec2(0, 0));
			body.setAngularVelocity(0);
			body.setAngularDamping(40f);
			body.allowSleeping(false);
		}




		public void update() {
			// A hidden orange skips the physics sync and gravity entirely.
			if (state != HIDE) {
				super.update();

				if (state == FREE) {
					framesSinceThrown ++;
				} else if (state == WITH_CUBBY) {
					// Pinned 30 px in front of Cubby at angle -PI with no velocity, so physics
					// cannot carry it away.
					body.setXForm(box2d.coordPixelsToWorld(new Vec2((cubby.x + 30*cubby.direction)/WS, cubby.y/WS)), -PI);
					body.setLinearVelocity(new Vec2(0, 0));
				} else if (state == WITH_PLAYER) {
					// Pinned 20 px above the player's head, bobbing 10 px up and down with a
					// period of about 63 frames.
					body.setXForm(box2d.coordPixelsToWorld(new Vec2(player.x/WS, (player.y - player.h/2 - 20 + cos(frameCount*0.1f) * 10)/WS)), rotation);
					body.setLinearVelocity(new Vec2(0, 0));
				}
			}
		}



		public void draw() {
			
			// Skipped while with Cubby, because Cubby.draw draws it in Cubby's own frame.
			if (state != HIDE && state != WITH_CUBBY) {
				pushMatrix();
				translate(x, y);
				rotate(rotation);
				fill(24, 255, 255);
				stroke(24, 255, 140);
				strokeWeight(1);
				drawOrange();
				popMatrix();
			}
		}




		public void drawOrange() {
			image(orange_img, -imgDiameter/2, -imgDiameter/2, imgDiameter, imgDiameter);
		}
		



		public void throwMeFromPlayer() {
			// Starts the throw from the player's centre.
			body.setXForm(box2d.coordPixelsToWorld(new Vec2(player.x/WS, player.y/WS)), rotation);
			body.setLinearVelocity(new Vec2(player.direction*throwVelX, throwVelY));
			state = FREE;
			// Runs after the velocity is set, so Cubby copies the real throw vector.
			onPlayerThrowOrange();
			framesSinceThrown = 0;
		}
	}


	



















	//-------------------------------
	// PHYSICS OBJECTS
	// for making bodies



	class PhysicsObject {
		/**
		 * Position and size in screen pixels; the body holds the same position divided by WS.
		 */
		float x;  float y;  float w;  float h;  float rotation;
		int direction;
		Body body;
		
		/**
		 * Subtracted from y velocity every update; Box2D's y points up, so from rest the fall
		 * speed reaches -4 after 10 frames.
		 */
		float gravity = 0.4f;
		
		/**
		 * -1 in either field means the Box2D default filter value is kept.
		 */
		int myCategoryBits = 2;
		int myMaskBits = -1;






		public void makeBody(Vec2 center, float w, float h) {

			// Destroys any previous body first, so calling this again replaces the body instead of
			// adding another.
			killBody();
			
			PolygonDef polySq = new PolygonDef();
			polySq.setAsBox(box2d.scalarPixelsToWorld(w/2)/WS, box2d.scalarPixelsToWorld(h/2)/WS);
			
			if (myCategoryBits != -1) {
				polySq.filter.categoryBits = myCategoryBits;
			}
			if (myMaskBits != -1) {
				polySq.filter.maskBits = myMaskBits;
			}
			polySq.density = 1.0f;
			// No friction or bounce; characters get ground friction from Character.groundFriction
			// instead.
			polySq.friction = 0.0f;
			polySq.restitution = 0.0f;
			
			
			
			BodyDef bd = new BodyDef();
			bd.position.set(box2d.coordPixelsToWorld(center));
			body = box2d.createBody(bd);
			body.createShape(polySq);
			body.setMassFromShapes();
			
			body.setLinearDamping(0.0f);
			body.setLinearVelocity(new Vec2(0, 0));
			body.setAngularVelocity(0);
			body.allowSleeping(false);
		}



		public void killBody() {
			// A failure to destroy is printed and ignored, so level loading goes on.
			try {
				if (body != null) box2d.destroyBody(body);
			}
			catch (Exception e) {
				println ("Unable to destroy a body.");
			}
		}



		/**
		 * Gravity goes into the velocity first, then the position is read from the body, then
		 * position and angle are written back, which applies any angle changed by updateRotation.
		 */
		public void update() {
			applyGravity();
			updateXY();
			updateRotation();
			body.setXForm(box2d.coordPixelsToWorld(new Vec2(x/WS, y/WS)), rotation);
		}



		public void applyGravity() {
			body.setLinearVelocity(new Vec2(
				body.getLinearVelocity().x, 
				body.getLinearVelocity().y - (gravity)
			));
		}



		public void updateXY() {
			// Reads the body's scaled pixel position and multiplies by WS.
			x = box2d.getBodyPixelCoord(body).x * WS;
			y = box2d.getBodyPixelCoord(body).y * WS;
		}

				
		public void updateRotation() {
			rotation = body.getAngle();
		}
	}









	//-------------------------------
	// PLATFORM

	class Platform extends Prop {
		/**
		 * One flag per character kind, kept on the platform between frames by platformDetection.
		 */
		boolean belowPlayer;
		boolean belowCubby;


		Platform(float x, float y, float w) {
			super();
			this.x = x;
			this.y = y;
			this.w = w;
			// Every platform is 12 px tall; only its width is stored in level files.
			h = 12;
			type = "platform";
		}




		public void draw() {
			if (editMode) dragMeMath();
			pushMatrix();
			translate(x, y);
			drawBody();
			drawHighlight();
			popMatrix();
		}



		public void drawBody() {
			noStroke();
			fill(21, 97, 250, 80);
			rect(0, 0, w, h);
			fill(21, 97, 250, 240);
			// A thinner, more opaque strip is drawn near the top edge of the translucent bar.
			rect(0, 0-h*.3f, w, h*.3f);
		}


	}





	
	



	//--------------------------
	// PLAYER
					
	class Player extends Character {
		/**
		 * -1 means free to move; any other value counts down in movementMath with movement blocked
		 * until it passes -1.
		 */
		int framesUntilControllable;
		int framesUntilHugComplete;
		/**
		 * Drives the level 5 ending: one countdown for the opening pause and one for the final
		 * look.
		 */
		int framesUntilNextCutsceneAction = -1;
		
		boolean isFinalLookAtOrange = false;
		

		Player() {
			super();
			reset();
		}
		





		/**
		 * start must exist. makeBody replaces any earlier body, so reset can run on a live player.
		 */
		public void reset() {
			x = start.x;
			y = start.y;
			
			w = 78;
			h = 120;
			rotation = 0;
			direction = 1;
			framesUntilControllable = -1;
			framesUntilHugComplete = -1;
			
			// playerStanding_img is shown until updateImage picks an animation frame.
			currentImage = playerStanding_img;
		
			myCategoryBits = 4;
			myMaskBits = 2;

			makeBody(new Vec2(x/WS, y/WS), w, h);
		}
		
		
		

		public void update() {
			super.update();
			
			// Jump buffer: if UP was pressed up to 13 frames before this landing frame and no jump
			// happened in the last 20 frames, the jump fires now. Pressing 8 frames early gives
			// framesSinceJumpKey 8, so it fires.
			if ( framesOnGround == 1 && framesSinceJumpKey < jumpBufferFrames && body.getLinearVelocity().y < 0 && framesSinceJump > 20 ) {
				jump();
			}

			framesSinceJump ++;
			
			//moved out
			if (!isLevelTransitioningOut && x>goal.x) {
				beginLevelTransitionOut();
			}

			if (currentLevel==5) {
				// Level 5 ending: within 640 px of the orange the player loses input for 100
				// frames, is pushed right until 490 px from it, waits 180 more frames, and then
				// the menu returns over a 400 blackout with the music stopped.
				if (x>orange.x-640) {
					if (!isCutScene) {
						isCutScene = true;
						setAllKeyDownsToFalse();
						framesUntilNextCutsceneAction = 100;
					} else if (framesUntilNextCutsceneAction>0) {
						framesUntilNextCutsceneAction--;
					} else if (x < orange.x - 490) {
						body.setLinearVelocity(new Vec2(body.getLinearVelocity().x + .2f, body.getLinearVelocity().y));
					} else if (framesUntilNextCutsceneAction==0 && !isFinalLookAtOrange) {
						framesUntilNextCutsceneAction = 180;
						isFinalLookAtOrange = true;
					} else if (framesUntilNextCutsceneAction<=0) {
						isCutScene = false;
						mainMenu.active = true;
						mainMenu.blackoutTransparency = 400;
						musics[currentMusicTrack].stop();
					}
				}
			}
			
			// A thrown orange can be caught only after 30 frames, so it is not caught again at the
			// moment of release.
			if (orange!=null && orange.framesSinceThrown > 30) {
				if (x-w/2<orange.x && x+w/2>orange.x 
				&& y-h/2<orange.y && y+h/2>orange.y) {
					playerPickUpOrange();
				}
			}
				
			// A middle-button drag moves the player under the mouse and gives it the mouse's
			// velocity.
			if (mousePressed && mouseButton!=LEFT && mouseButton!=RIGHT) {
				body.setXForm(box2d.coordPixelsToWorld(new Vec2(
					(mouseX+camera.x-width/2)/WS, 
					(mouseY+camera.y-height/2)/WS
				)), rotation);
				body.setLinearVelocity(new Vec2(mouseX-pmouseX, pmouseY-mouseY));
			}
		}
		

		
	
		
		public void draw() {
			pushMatrix();
			translate(x, y);
			rotate(-rotation);
			// The player's sprite is mirrored the opposite way to Cubby's.
			scale(-direction, 1);
			image(currentImage, -w/2, -h/2, w, h);
			popMatrix();
		}
		

		
		
		
		public void movementMath() {
			float movementSpeed			= 0;
			
			if (isOnGround) {
				movementSpeed = movementSpeedGround*movementSpeedScale;
			} else {
				movementSpeed = movementSpeedAir*movementSpeedScale;
			}
			
			// A grabbed crate heavier than 19 scales speed by (38-mass)/19: mass 28.5 halves it,
			// and mass 38 or more brings it to 0.
			if (crateGrabbing!=null && crateGrabbing.mass>19) {
				movementSpeed *= (38 - crateGrabbing.mass) / 19;
			}

			if (movementSpeed<0) movementSpeed = 0;

			// A locked player counts the lock down here, so the counter moves only while
			// movementMath runs.
			if (framesUntilControllable!=-1) {
				framesUntilControllable --;
				movementSpeed = 0;
			}
										
			if (keyDown[0]) {
				// Pressing toward a blocked side stops horizontal motion instead of pushing.
				if (obstruction_left) {
					body.setLinearVelocity(new Vec2( 
						body.getLinearVelocity().x * 0, 
						body.getLinearVelocity().y
					));
				} else {
					body.setLinearVelocity(new Vec2( 
						body.getLinearVelocity().x - (movementSpeed), 
						body.getLinearVelocity().y
					));
					direction = -1;
				}
			}


			if (keyDown[3]) {
				if (obstruction_right) {
					body.setLinearVelocity(new Vec2( 
							body.getLinearVelocity().x * 0, 
							body.getLinearVelocity().y
					));
				} else {
					body.setLinearVelocity(new Vec2( 
							body.getLinearVelocity().x + movementSpeed, 
							body.getLinearVelocity().y
					));
					direction = 1;
				}
			}
		}
		
		
		

		/**
		 * Sets vertical velocity to jumpForce instead of adding it, so every jump has the same
		 * height.
		 */
		public void jump() {
			// With a crate grabbed, jumping is allowed only when the crate's bottom is above the
			// player's top.
			if (crateGrabbing==null || (crateGrabbing!=null && crateGrabbing.y+crateGrabbing.h/2<y-h/2)) {
				body.setLinearVelocity(new Vec2( 
					body.getLinearVelocity().x, 
					jumpForce
				));
				framesSinceJump = 0;
				if (crateGrabbing!=null) {
					crateGrabbing.body.setLinearVelocity(new Vec2( 
						body.getLinearVelocity().x, 
						jumpForce
					));
				}
			}
		}
		
		





		/**
		 * One-way platforms: platform_above is the gap from the player's feet up to the platform
		 * top and platform_below the gap from the platform's bottom down to the player's head. The
		 * flag turns on near or above the top (within 17 px, or 1 px when falling faster than 1)
		 * and off when clear horizontally or when the player's centre is less than 18 px above the
		 * platform's.
		 */
		public void platformDetection() {

			for (int i=0; i<platform.size(); i++) {

				Platform p = (Platform) platform.get(i);

				platform_left = p.x - p.w/2 - w*0.5f - x - abs(body.getLinearVelocity().x*2);
				platform_right = x - (p.x + p.w/2 + w*0.5f) - abs(body.getLinearVelocity().x*2);

				platform_above = p.y - p.h/2 - (y+h/2);
				platform_below = y - (p.y + p.h/2 + h/2);

				float extra = 16;
				if (body.getLinearVelocity().y < -1) extra = 0;
				if (platform_above >=  -1- extra) p.belowPlayer = true;
				if (platform_left >=0 || platform_right >=0) p.belowPlayer = false;

				if (platform_below > -h*0.7f) p.belowPlayer = false;

				// Snap trace: a platform at y 500 has its top at 494; a player at y 435 has feet
				// at 495, platform_above is -1, and if it is not rising faster than 1 it is set to
				// y 434 with vertical speed 0.
				if (platform_above <= 1 && p.belowPlayer && (body.getLinearVelocity().y<1)) {
					rotation = 0;
					body.setXForm(box2d.coordPixelsToWorld(new Vec2(x/WS, (p.y - p.h/2 - h/2)/WS)), rotation);
					body.setLinearVelocity(new Vec2(body.getLinearVelocity().x, 0));

					isOnGround = true;
				} else if (platform_below > 0) {
					p.belowPlayer = false;
				}
			}
		}


				
				
				

		// checking if is directly in line with any crates
		public Boolean inLineWithCrate(Crate c) {
			// Vertical overlap test with both edges trimmed by 5 plus the vertical speed: at speed
			// 3 each edge loses 8 px.
			float range = 5 + abs(body.getLinearVelocity().y);
			if (y + h/2 - range > c.y - c.h/2
					&& y - h/2 +range < c.y + c.h/2)
			{
				return(true);
			}
			else {return(false);}
		}
		
		
		
		
		
		public Boolean touchingGoal() {
			// Strict box overlap with the goal, used to dim the goal in edit mode.
			if (x + w/2 > goal.x - goal.w/2
			&& x - w/2 < goal.x + goal.w/2
			&& y + h/2 > goal.y - goal.h/2
			&& y - h/2 < goal.y + goal.h/2) 
			{
				return(true);
			}
			else {return(false);}
		}
		
		
		
		public Boolean leftOfCrate() {
			if (crateGrabbing!=null) {
				// True when the crate is left of the player within its width plus 1000, or right
				// of the player by more than that.
				if ((crateGrabbing.x < x && -(crateGrabbing.x-x) < crateGrabbing.w+1000) ||
				(crateGrabbing.x-x > crateGrabbing.w+1000))
				{
					return(true);
				}
				else {return(false);}
			}
			else {
				return(false);
			}
		}
		
		@Override
		public void updateImage() {
			// Local x and y shadow the position fields and hold velocities; speeds below 0.01
			// count as 0.
			float x = body.getLinearVelocity().x;
			float y = body.getLinearVelocity().y;
			if (abs(x) < 0.01f) x = 0;
			PImage[] current = new PImage[0];
			
			// The hug counter runs here, once per frame: onHugEnd fires when it reaches 0, and the
			// hug image shows one more frame until it reaches -1.
			if (framesUntilHugComplete >= 0) {
				framesUntilHugComplete --;
				currentImage = cubbyPlayerHug_img;				
				if (framesUntilHugComplete==0) onHugEnd();
			} 
			else 
			if (isOnGround) {
				if (abs(x) < 0.1f) {
					current = playerIdle_img;
					imageCount += 4f/imageSwitchSpeed;
				} else {
					current = playerWalk_img;
					imageCount += abs(x)/imageSwitchSpeed;
				}
				currentImage = current[(int) imageCount % current.length];
			} 
			else 
			{
				// Airborne images by vertical speed: above 3 rising uses the first, between -1.5
				// and 3 the second, and falling faster the third.
				if (y > 3) {
					currentImage = playerJump_img[0];
				}
				else if (y > -1.5f) {
					currentImage = playerJump_img[1];
				}
				else {
					currentImage = playerJump_img[2];						
				}
			}
		}
	}
	







	// PROP
	
	class Prop {
		/**
		 * Only boundaries and crates create a body; for other props it stays null.
		 */
		Body body;
		boolean isDraggingMe;
		boolean frictionless;
		float x; float y; float w; float h; float rotation;
		float density;
		float Hue; float Saturation; float Brightness;
		float transparency;
		/**
		 * Per-prop grab offsets, separate from the sketch's fields of the same names.
		 */
		float clickXOffset;
		float clickYOffset;
		
		/**
		 * Compared by removeMe and the edit keys to tell the prop kinds apart.
		 */
		String type = "";
		
		
		
		Prop() {}





		public void drawHighlight() {
			if (editMode) {
				if (propSelected == this) {
					
					// Alpha pulses between 40 and 120 with a period of about 75 frames.
					fill(255, 
						(40 + ((sin(frameCount/12.0f) + 1)/2)*80));
					noStroke();
					rect(0, 0, w, h);
					
					noFill();
					stroke(120, 255, 180);
					strokeWeight(3);
					rect(0, 0, w+12, h+12);
					
				} else if (mouseOver_box_world(x, y, w, h)) {
					fill(120, 255, 255, 32);
					noStroke();
					rect(0, 0, w, h);
				}
				noStroke();
			}
		}
		




		public void dragMeMath() {
			// Same selection rule as Crate.dragMeMath, but the position fields move directly
			// because these props have no body.
			if (mousePressed && mouseButton == LEFT && framesMousePressed < 2) {
				if (mouseOver_box_world(x, y, w, h)) {
					propSelected = this;
					isDraggingMe = true;
					clickXOffset = x-mouseX;
					clickYOffset = y-mouseY;
				} else if (propSelected == this) {
					propSelected = null;
				}
			}
			
			if (!mousePressed || propSelected != this) {isDraggingMe = false;}
			
			if (isDraggingMe) {
				x = mouseX+clickXOffset;
				y = mouseY+clickYOffset;
			} 
		}
		

		
		
		

		public void killBody() {
			if (body != null) box2d.destroyBody(body);
		}
		
		
		
		
		/**
		 * Destroys the body, then removes the prop from the boundary or crate list; other kinds
		 * are left in their lists.
		 */
		public void removeMe() {
			killBody();
			if (type == "boundary") {
				boundary.remove(this);
			} else {
				if (type == "crate") {
					crate.remove(this);
				}
			}
		}
	}
	
	
	
	
	
	
	


	
	//-------------------------------
	// START

	class Start extends Prop {
		
		Start(float x, float y) {
			super();
			this.x = x;
			this.y = y;
			w = 80; 
			h = 120;
			type = "start";
		}



		public void draw() {
			// Unlike the goal, the start marker is drawn in play too.
			if(editMode){dragMeMath();}
			pushMatrix();
			translate(x, y);
			drawBody();
			popMatrix();
		}


		public void drawBody() {
			tint(255, 140);
			image(enter_img, -w/2, -h/2, w, h);
			noTint();
			drawHighlight();
		}
	}	
	
	
	
	
	

	
	//------------------------------
	// BOUNDARY


	class Boundary extends Prop {
		Boolean touched;
		
		/**
		 * With density 0 and no mass set from its shape the body stays static. It takes category 2
		 * and keeps the default mask, so every dynamic body here hits it.
		 */
		Boundary(float x, float y, float w, float h, float rotation) {
			super();
			
			this.x = x; 
			this.y = y;
			this.w = w;
			this.h = h;
			this.rotation = rotation;
			
			PolygonDef pd = new PolygonDef();
			
			float ww = box2d.scalarPixelsToWorld(this.w/2)/WS;
			float hh = box2d.scalarPixelsToWorld(this.h/2)/WS;
			
			Vec2 new_pos = new Vec2(this.x/WS, this.y/WS);
			
			pd.setAsBox(ww, hh);
			pd.density = 0.0f;
			pd.friction = 0.3f;
			pd.filter.categoryBits = 2;
			
			BodyDef bd2 = new BodyDef();
			bd2.position.set(box2d.coordPixelsToWorld(new_pos));
			body = box2d.createBody(bd2);
			body.createShape(pd);
			type = "boundary";
		}
		
		
		
		
		public void draw() {
			// Boundaries are visible only in edit mode; in play they are invisible walls and
			// floors.
			if (editMode) {				
			
				dragMeMath();
				
				// After a drag moved the body, the fields are read back from it so drawing follows
				// the body.
				x = box2d.getBodyPixelCoord(body).x * WS;
				y = box2d.getBodyPixelCoord(body).y * WS;
				
				// Restores the stored angle, since the drag set the body's angle to 0.
				body.setXForm (box2d.coordPixelsToWorld(new Vec2(x/WS, y/WS)), rotation);
				
				if (rotation<0) {rotation += TWO_PI;}
				if (rotation>TWO_PI) {rotation -= TWO_PI;}
				
				pushMatrix();
				translate(x, y);
				rotate(-rotation);			
				drawBody();
				drawHighlight();
				
				if (isDraggingMe) {drawGuidelines();}
				
				popMatrix();
			}
		}
		
		
		public void drawBody() {
			noStroke();
			fill(200, 255, 46, 120);
			rect(0, 0, w, h);
		}
		
		
		
		public void drawGuidelines() {
			stroke(140, 255, 128);
			strokeWeight(1);
			line(-w/2, -1000, -w/2, 1000);
			line(w/2, -1000, w/2, 1000);
			line(-1000, -h/2, 1000, -h/2);
			line(-1000, h/2, 1000, h/2);
		}
		


		
		public void dragMeMath() {
			if (mousePressed && mouseButton == LEFT && framesMousePressed < 2) {
				if (mouseOver_box_world(x, y, w, h)) {
					propSelected = this;
					isDraggingMe = true;
					clickXOffset = x-mouseX;
					clickYOffset = y-mouseY;
				} else if (propSelected == this) {
					propSelected = null;
				}
			}
			
			if (!mousePressed || propSelected != this) {isDraggingMe = false;}
			
			if (isDraggingMe) {
				// Moves the body instead of the fields; draw then reads the fields back from it.
				body.setXForm(box2d.coordPixelsToWorld(new Vec2((mouseX+clickXOffset)/WS,(mouseY+clickYOffset)/WS)), 0);
			} 
		}
		
	}
	
	
	
	
	
	
	
	
	

//------------------------------
// CAMERA


	class Camera {
		boolean followCubby = true;
		boolean followPlayer = true;

		
		/**
		 * x and y are the world pixel point at the centre of the view; z is added to the default
		 * eye distance, so larger values zoom out.
		 */
		float x, y, z;
		float xVel, yVel;
		float xTarget, yTarget, zTarget;
		/**
		 * Half-width of a dead zone: the camera moves only when its target lies more than this far
		 * from x.
		 */
		float centerSpace = 60;
		/**
		 * Divisors for easing: each frame the camera covers 1/ease of the remaining distance.
		 */
		float xTargetEase, yTargetEase, zTargetEase;
		
		/**
		 * Shake frames left; -1 means no shake.
		 */
		int framesLeftToCameraShake = -1;

		Camera() {
			reset();
		}
		



		public void draw() {
			// y and z always ease toward their targets, even when the camera is not following.
			y += (yTarget-y)/yTargetEase;
			z += (zTarget-z)/zTargetEase;
			
			if (followPlayer) {
				xVel = 0;
				yVel = 0;
				
				// With the mother present the camera leads width/2.5 ahead of the player, except
				// during the final hug, when it centres on the player.
				if (cubbyMom != null) {
					if (cubby.state != cubby.GIVING_A_FINAL_HUG) {
						xTarget = player.x + width/2.5f;
					} else {
						xTarget = player.x;
					}
				} else if (cubby != null && followCubby) {
					// Otherwise it frames the midpoint between player and Cubby.
					xTarget = (player.x + cubby.x)/2;
				} else {
					xTarget = player.x;
				}

				float addToTarget = 0;

				if (currentLevel == 1) {
					centerSpace = 0;

					// Before the orange is collected on level 1 the camera leads by a tenth of
					// player.x up to 300 and zooms in as the player advances: at x 1000, lead 100
					// and zTarget 300. Past orange.x-900 it holds a near-fixed frame that moves a
					// fifth as fast as the player.
					if (!didPlayerPickUpOrangeThisLevel) {
	
						if (player.x < orange.x-900) {
							addToTarget = min(300, player.x * .1f);
							zTarget = 500-player.x*0.2f;
						}
						else {
							xTarget = orange.x-900+width/2 + (player.x-900)*.2f;
							addToTarget = 0;
						}

					}

					// These level 1 values for centerSpace and xTargetEase stay until camera.reset
					// runs on the next load.
					xTargetEase = 42;
				} 

				if (currentLevel == 5) {
					addToTarget = min(400, player.x * .24f);
				}

				xTarget += addToTarget;

				// Eases toward the edge of the dead zone: x 500, target 600, centerSpace 60 and
				// ease 14 move x by 40/14, about 2.9 px.
				if (xTarget < x - centerSpace) {
					x += (xTarget - x + centerSpace) / xTargetEase;
				}
				if (xTarget > x + centerSpace) {
					x += (xTarget - x - centerSpace) / xTargetEase;
				}
				

			}
			else {
				// In free mode x glides by xVel, which decays by 10% a frame.
				x += xVel;
				xVel *= 0.9f;
			}
			
			if (mousePressed && mouseButton == RIGHT) {
				// Right-dragging pans faster the farther the mouse is from where it was pressed:
				// 120 px adds 1 to xVel each frame.
				xVel += (mouseX - clickXOffset)/120;
			}
			
			float shakeY = 0;
			// The offset range shrinks as frames run out: after shake(5) the bound goes 4, 3, 2,
			// 1, 0, doubled.
			if (framesLeftToCameraShake-- > 0) {
				shakeY = random(-framesLeftToCameraShake, framesLeftToCameraShake)*2;
			}
			// (height/2)/tan(PI/6) is Processing's default eye distance, so z 0 matches the
			// default view and z adds distance.
			camera(x, y+shakeY, (height/2.0f) / tan(PI/6.0f)+z, x, y+shakeY, 0, 0, 1, 0);
			
			// zoom keys
			if (keyPressed && key=='z') {zTarget = 0;}
			else
			if (keyPressed && key=='a') {zTarget = 800;}
			else
			if (keyPressed && key=='q') {zTarget = 1400;}
		}
		
		
		

		public void drawDefault() {
			camera(width/2, height/2, (height/2.0f) / tan(PI/6.0f), 
					width/2, height/2, 0, 0, 1, 0);
		}
		
		
		

		public void shake(int frames) {
			framesLeftToCameraShake = frames;
		}


		public void reset() {
			// Centres the camera on the screen, or on the start marker's x when one exists, and
			// restores the default easing, targets and follow flags.
			x = width/2;
			y = height/2;
			xVel = 0;
			yVel = 0;
			if (start!=null) {
				x = start.x;
			}
			yTarget = height/2;
			zTarget = 0;
			xTargetEase = 14;
			yTargetEase = 14;
			zTargetEase = 20;
			followCubby = true;
			followPlayer = true;
		}
	}

	
	
	
	
	
	
	//------------------------
	// BACKGROUND IMAGES
	
	
	class BackgroundLayer {
		String _imageName;
		/**
		 * _scrollMultiplier sets parallax for still layers; _xVel and _yVel, if either is
		 * non-zero, make the layer scroll on its own instead.
		 */
		float _scrollMultiplier = 1f;
		float _xPos = 0;
		float _yPos = 0;
		float _xVel = 0;
		float _yVel = 0;

		PImage _backgroundImage;
		
		BackgroundLayer(String imageName, float scrollMultiplier, float yPos, float xVel, float yVel) {
			_imageName = imageName;
			_scrollMultiplier = scrollMultiplier;
			_yPos = yPos;
			_xVel = xVel;
			_yVel = yVel;
			_backgroundImage = loadImage("images/backgrounds/" + imageName);
			
		}


		public void draw() {
			if (_backgroundImage != null) {

				if (_xVel == 0 && _yVel == 0) {

					// Still layers use parallax that repeats every image width: with camera.x
					// 3000, multiplier 0.5, width 1024 and a 2048 px image, x is 3000-1500-512 =
					// 988, so the two copies cover 988 to 5084 and the screen spans 2488 to 3512.
					float x = camera.x-camera.x*_scrollMultiplier - width/2 + (int)(camera.x*_scrollMultiplier/_backgroundImage.width)*_backgroundImage.width;
					image(_backgroundImage, x, _yPos, _backgroundImage.width, _backgroundImage.height);
					image(_backgroundImage, x+_backgroundImage.width, _yPos, _backgroundImage.width, _backgroundImage.height);
				} else {

					_xPos += _xVel;
					// The truncating cast wraps the offset into one image width, keeping its sign,
					// so drift never grows without bound.
					_xPos = _xPos - (int)(_xPos / _backgroundImage.width)*_backgroundImage.width;
					float x = _xPos + camera.x - width/2;
					_yPos += _yVel;
					_yPos = _yPos - (int)(_yPos / _backgroundImage.height)*_backgroundImage.height;
				
					image(_backgroundImage, x, _yPos, _backgroundImage.width, _backgroundImage.height);
					image(_backgroundImage, x+_backgroundImage.width, _yPos, _backgroundImage.width, _backgroundImage.height);
					// Four copies in a 2 by 2 grid, tied to the screen's left edge, cover motion
					// in both axes.
					image(_backgroundImage, x, _yPos-_backgroundImage.height, _backgroundImage.width, _backgroundImage.height);
					image(_backgroundImage, x+_backgroundImage.width, _yPos-_backgroundImage.height, _backgroundImage.width, _backgroundImage.height);
				}
			}
		}

		public void destroy() {
			// Drops the image reference; the layer then draws nothing.
			_backgroundImage = null;
		}
	}








	//------------------------
	// LOAD LEVEL


	public void loadLevel(int levelNumber) {

		// try to load XML file with this level's name

		try {

			// Any failure from here on, including in the level setup calls at the end, falls to
			// the catch block and an empty level.
			XML xml = new XML(sketchFile("data/levelData/"+levelNumber+".xml"));

			destroyAllObjects();
			// playing with XML data
			for (int i=0; i<xml.getChildCount(); i++) {

				String objectName = xml.getChild(i).getName();
				String objectData = xml.getChild(i).getContent();

				// Each child's tag prefix picks the object kind and its text is split on commas
				// into constructor arguments, in the same order saveLevel writes them.
				if (objectName.indexOf("background_")>-1) {

					String[] d = split(objectData, ",");

					backgrounds.add(new BackgroundLayer(
						d[0],
						parseFloat(d[1]),
						parseFloat(d[2]),
						parseFloat(d[3]),
						parseFloat(d[4])
					));

				}
				
				else if (objectName.indexOf("boundary_")>-1) {
						
					String[] d = split(objectData, ",");

					boundary.add(new Boundary(
						parseFloat(d[0]),
						parseFloat(d[1]),
						parseFloat(d[2]),
						parseFloat(d[3]),
						parseFloat(d[4])
					));
						
				}
					
				else if (objectName.indexOf("crate_")>-1) {
					
					String[] d = split(objectData, ",");

					crate.add(new Crate(
						parseFloat(d[0]),
						parseFloat(d[1]),
						parseFloat(d[2]),
						parseFloat(d[3]),
						parseBoolean(d[4]),
						parseFloat(d[5])
					));
					
				}

				else if (objectName.indexOf("foreground_")>-1) {

					String[] d = split(objectData, ",");

					foreground.add(new Foreground( 
						parseFloat(d[0]),
						parseFloat(d[1]),
						parseFloat(d[2]),
						parseFloat(d[3]),
						d[4],
						parseFloat(d[5]),
						parseFloat(d[6]),
						parseFloat(d[7]),
						parseFloat(d[8]),
						parseFloat(d[9]),
						parseFloat(d[10])
					));
				}

				else if (objectName.indexOf("platform_")>-1) {

					String[] d = split(objectData, ",");

					platform.add(new Platform(
						parseFloat(d[0]),
						parseFloat(d[1]),
						parseFloat(d[2])
					));
				}

				// goal and start are tested separately from the prefix chain, by exact tag name.
				if (objectName.equals("goal")) {
					String[] d = split(objectData, ",");
					goal = new Goal(parseFloat(d[0]), parseFloat(d[1]));
				}

				if (objectName.equals("start")) {
					String[] d = split(objectData, ",");
					start = new Start(parseFloat(d[0]), parseFloat(d[1]));
				}

			}

			currentLevel = levelNumber;
			// Clears PApplet's own paused field; the game's isPaused flag is left as it is.
			paused = false;
			xml = null;

			// Order matters: the player and camera need start, the fade needs currentLevel, and
			// the level states need player, goal and camera.
			resetLevelRequiredPaperwork();

			prepareCoverFade();

			setLevelSpecificStates();

		}
		
		catch (Exception e) {
			// A missing or unreadable file still gives a playable empty level with the same
			// number.
			println ( "XML file \"" + levelNumber + "\" could not be loaded.");
			makeEmptyLevel(levelNumber);
		}
	}




	public void resetLevelRequiredPaperwork() {
		//load player into the level
		player 	= new Player();
		camera.reset();
		
		didPlayerPickUpOrangeThisLevel = false;
		isLevelTransitioningOut = false;
		isCutScene = false;
	}


	/**
	 * Destroys the Box2D bodies of boundaries, crates and characters, empties every list and
	 * clears the character, start and goal references, so a fresh load starts from nothing.
	 */
	public void destroyAllObjects() {

		// destroy the Box2D bodies so the physics world no longer tracks them
		for (int i=0; i<boundary.size(); i++) {
			Boundary b = (Boundary) boundary.get(i);
			b.killBody();
		}
		for (int i=0; i<crate.size(); i++) {
			Crate o = (Crate) crate.get(i);
			o.killBody();
		}

		for (int i=0; i<backgrounds.size(); i++) {
			BackgroundLayer b = (BackgroundLayer) backgrounds.get(i);
			b.destroy();
		}

		// New lists replace the old ones, so anything still holding an old list keeps its former
		// contents.
		backgrounds 			= null;
		boundary 				= null;
		crate 					= null;
		foreground 				= null;
		platform 				= null;
		backgrounds 			= new ArrayList();
		boundary 				= new ArrayList();
		crate 					= new ArrayList();
		foreground 				= new ArrayList();
		platform 				= new ArrayList();
		if (player != null) {
			player.killBody();
		}

		if (cubby != null)		cubby.killBody();
		if (cubbyMom != null)	cubbyMom.killBody();
		if (orange != null)		orange.killBody();
		cubby		= null;
		cubbyMom	= null;
		orange		= null;

		player		= null;
		start 		= null;
		goal 		= null;


	}


	/**
	 * Builds a start at (400, 680), a goal at (800, 680) and one floor 2048 px wide at y 740. No
	 * Cubby, orange or level music is set up.
	 */
	public void makeEmptyLevel(int levelNumber) { 

		destroyAllObjects();

		start = new Start				(400, 680);
		goal = new Goal				(800, 680);

		boundary.add(new Boundary		(1024, 740, 2048, 60, 0));

		currentLevel = levelNumber;

		prepareCoverFade();

		resetLevelRequiredPaperwork();
	}





	public void prepareCoverFade() {
		// Each load begins fully black, fading in over 255 frames on levels 0 and 1 and 85 frames
		// on others.
		coverFadeTransparency = 255;
		coverFadeColor = color(0, 0, 0);

		if (currentLevel <=1 ) {
			coverFadeTransparencyDelta = -1;
		} else {
			coverFadeTransparencyDelta = -3;
		}
	}


	public void setLevelSpecificStates() {

		// Cubby and an orange exist on levels 1 to 4 only; level 5 gets a lone orange and level 0
		// neither.
		if (currentLevel>=1 && currentLevel<=4) {
			cubby = new Cubby();
			orange = new Orange();
		}

		if (currentLevel==4) {
			// The mother must come after Cubby, whose x she reads.
			cubbyMom = new CubbyMom();

		} else if (currentLevel == 5) {
			orange = new Orange();
			orange.state = orange.FREE;
			// Level 5 places a free orange at x 2000; running update once copies that position
			// into its fields before the player's ending check reads them.
			orange.body.setXForm(box2d.coordPixelsToWorld(new Vec2(2000 / WS, goal.y / WS)), 0);
			orange.update();
		}

		if (currentLevel == 0) {
			player.framesUntilControllable = 60;

			// Level 0 opens from z 10000 easing to 500 with ease 100, a slow pull-in over the dark
			// backdrop; fade alpha 2 leaves the cover almost invisible.
			camera.zTarget = 500;
			camera.zTargetEase = 100;
			camera.z = 10000;
			coverFadeTransparency = 2;
			player.movementSpeedScale = 0.6f;

		} else if (currentLevel==1) {
			camera.zTarget = 500;
			// Level 1 starts already zoomed out to 500 with Cubby away from the player and the
			// orange lying at x 2800.
			camera.z = camera.zTarget;
			camera.followCubby = false;

			cubby.state = cubby.AVOIDING_PLAYER;
			cubby.body.setXForm(box2d.coordPixelsToWorld(new Vec2(900/WS, 500/WS)), 0);
			
			orange.state = orange.FREE;
			orange.body.setXForm(box2d.coordPixelsToWorld(new Vec2(2800/WS, goal.y/WS)), 0);

			player.framesUntilControllable = 120;
			player.movementSpeedScale = 0.6f;
		} else {
			if (currentLevel==4) {
				// The level 4 orange is hidden, so it skips physics and drawing.
				orange.state = orange.HIDE;
			}

			if (currentLevel>=4) {
				player.movementSpeedScale = 0.6f;
			}

			camera.z = 0;
			// camera.z ends up equal to zTarget, which camera.reset set to 0.
			camera.z = camera.zTarget;
		}

		// Levels 2, 3 and any other above 1 except 4 and 5 play track 1; level 4 plays track 2
		// with looping argument 1; levels 0, 1 and 5 play track 0.
		if (currentLevel>1 && currentLevel!=5) {

			if (currentLevel==4) {
				playMusic(2, 1);
			} else {
				playMusic(1);
			}
		} else {
			playMusic(0);
		}
	}




	//------------------------
	// SAVE LEVEL
	
	public void saveLevel(int levelNumber) {
		String filePath;
		String newFileName = levelNumber + ".xml";
		
		if (newFileName.indexOf(".xml") < 0) {
			filePath = sketchPath + "/data/levelData/" + newFileName + ".xml";
		}
		else { filePath = sketchPath + "/data/levelData/" + newFileName; }
		
		
		// Replaces any file at this path with the current level.
		output = createWriter(filePath);
		output.println("<XML>");
		
		
		
		for (int i=0; i<backgrounds.size(); i++) {
			BackgroundLayer r = (BackgroundLayer) backgrounds.get(i);
			// Each field list matches what loadLevel splits for that kind; the index only makes
			// the tag names differ, since loading matches by prefix.
			makeXMLChild("background_"+i, r._imageName			+","+ r._scrollMultiplier	+","+ r._yPos+","+ r._xVel+","+ r._yVel);
		}


		for (int i=0; i<boundary.size(); i++) {
			Boundary r = (Boundary) boundary.get(i);
			makeXMLChild("boundary_"+i, r.x				+","+ r.y			+","+ r.w+","+ r.h+","+ r.rotation);
		}
		
		
		for (int i=0; i<crate.size(); i++) {
			Crate o = (Crate) crate.get(i);
			// Crates save their current position, so one that was pushed or dropped is saved where
			// it now rests.
			makeXMLChild("crate_"+i, o.x +","+ o.y +","+ o.w +","+ o.h +","+ o.frictionless	+","+ o.density
			);
		}
		

		for (int i=0; i<foreground.size(); i++) {
			Foreground fo = (Foreground) foreground.get(i);
			makeXMLChild("foreground_"+i, 
								fo.x+		","+ fo.y+		","+
								fo.w+	","+ fo.h+	","+
								fo.imageName+		","+ fo.scrollMultiplier+		","+ fo.rotation+","+
								fo.Hue+	","+ fo.Saturation+	","+
								fo.Brightness+ ","+ fo.transparency
			);
		}


		for (int i=0; i<platform.size(); i++) {
			Platform p = (Platform) platform.get(i);
			makeXMLChild("platform_"+i, 
				p.x				+","+ p.y			+","+ p.w
			);
		}




		makeXMLChild("start", start.x   +","+ start.y);
		makeXMLChild("goal",  goal.x    +","+ goal.y);

		
		
		// Write out the file, and close
		output.println("</XML>");
		output.flush(); output.close();
		
		println("LEVEL SAVED. --  " + filePath);
	}
	


	// -------------------------------
	// Super-useful shortcut to making an XML child

	public void makeXMLChild (String name, String value) {
		// Writes into output, so it works only while saveLevel has the writer open.
		XML child = new XML(name);
		child.setContent(value);
		output.print(child.toString());
	}





	// ----------------------------
	// loading Images

	public void loadImages() {


		cubbyIdle_img = new PImage[1];
		for (int i = 0; i<cubbyIdle_img.length; i++) {
			String indexString;
			// Frame numbers are padded to two digits: 3 becomes "03".
			if (i < 10) indexString = "0" + i;
			else indexString = "" + i;
			cubbyIdle_img[i] = loadImage("images/cubby/idle/cubby_idle_"+indexString+".png");
			image(cubbyIdle_img[i], 0, 0, 0, 0);
		}

		cubbyIdleSad_img = new PImage[1];
		for (int i = 0; i<cubbyIdleSad_img.length; i++) {
			String indexString;
			if (i < 10) indexString = "0" + i;
			else indexString = "" + i;
			cubbyIdleSad_img[i] = loadImage("images/cubby/idle/cubby_idleSad_"+indexString+".png");
			image(cubbyIdleSad_img[i], 0, 0, 0, 0);
		}


		cubbyWalk_img = new PImage[12];
		for (int i = 0; i<cubbyWalk_img.length; i++) {
			String indexString;
			// Walk frames use four digits: 3 becomes "0003" and 11 becomes "0011".
			if (i < 10) indexString = "000" + i;
			else indexString = "00" + i;
			cubbyWalk_img[i] = loadImage("images/cubby/walk/run"+indexString+".png");
			image(cubbyWalk_img[i], 0, 0, 0, 0);
		}


		cubbyWalkSad_img = new PImage[12];
		for (int i = 0; i<cubbyWalkSad_img.length; i++) {
			String indexString;
			if (i < 10) indexString = "000" + i;
			else indexString = "00" + i;
			cubbyWalkSad_img[i] = loadImage("images/cubby/walkSad/sad_walk"+indexString+".png");
			image(cubbyWalkSad_img[i], 0, 0, 0, 0);
		}


		cubbyJump_img = new PImage[1];
		for (int i = 0; i<cubbyJump_img.length; i++) {
			String indexString;
			if (i < 10) indexString = "0" + i;
			else indexString = "" + i;
			cubbyJump_img[i] = loadImage("images/cubby/jump/cubby_jump_"+indexString+".png");
			image(cubbyJump_img[i], 0, 0, 0, 0);
		}


		playerIdle_img = new PImage[30];
		for (int i = 0; i<playerIdle_img.length; i++) {
			String indexString;
			if (i < 10) indexString = "0" + i;
			else indexString = "" + i;
			playerIdle_img[i] = loadImage("images/player/idle/player_idle_"+indexString+".png");
			image(playerIdle_img[i], 0, 0, 0, 0);
		}


		playerWalk_img = new PImage[16];
		for (int i = 0; i<playerWalk_img.length; i++) {
			String indexString;
			if (i < 10) indexString = "0" + i;
			else indexString = "" + i;
			playerWalk_img[i] = loadImage("images/player/walk/player_walk_"+indexString+".png");
			image(playerWalk_img[i], 0, 0, 0, 0);
		}


		playerJump_img = new PImage[3];
		for (int i = 0; i<playerJump_img.length; i++) {
			String indexString;
			if (i < 10) indexString = "0" + i;
			else indexString = "" + i;
			playerJump_img[i] = loadImage("images/player/jump/player_jump_"+indexString+".png");
			image(playerJump_img[i], 0, 0, 0, 0);
		}


		cubbyPlayerHug_img = loadImage	("images/player/cubbyPlayerHug.png");
		orange_img = loadImage					("images/objects/orange.png");
		crate_img = loadImage					("images/objects/crate.png");
		enter_img = loadImage					("images/objects/enter.png");
		startButton_img = loadImage				("images/ui/startButton.png");
		vignette_img = loadImage 				("images/vignette.png");
		whiteVignette_img = loadImage 			("images/whiteVignette.png");


	}




	static public void main(String[] passedArgs) {
	    // Launches the sketch full screen; arguments given on the command line are appended after
	    // these.
	    String[] appletArgs = new String[] { "--full-screen", "--bgcolor=#666666", "--stop-color=#cccccc", "Cubby1_2_5" };
	    if (passedArgs != null) {
	      PApplet.main(concat(appletArgs, passedArgs));
	    } else {
	      PApplet.main(appletArgs);
	    }
	}
}
