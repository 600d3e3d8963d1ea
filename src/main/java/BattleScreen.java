/*
 * Runs one battle level. show() loads the level map, images, strings and the shared trig tables,
 * and builds the mode state machine; update() and paint() then drive play. update() moves every
 * sprite and resolves collisions, scores combos and turn results, and hands the turn to the next
 * node, using a Pathfinder for nodes other than the start node. It then consumes queued key events
 * according to the current mode. paint() draws the prebuilt background and the level, then an
 * overlay chosen by mode. Messages queue in a vector and each key release dismisses one; the last
 * one leads to the next level, a retry or the splash screen.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class BattleScreen extends Scene
{
	/**
	 * Built in show(); paint, update and centerCamera dereference it, so show() must run before
	 * them.
	 */
	public LevelMap level;
	/**
	 * Its type picks the level file in show() and the next level on victory, and it is passed on
	 * to the follow-up screens.
	 */
	private final Level progress;
	/**
	 * Starting values are handed to the LevelMap in show(). On victory all of them except money go
	 * back to progress.load; the live money is read from startNode instead.
	 */
	private int [] ammo;
	private int money;
	private int health;
	private int power;
	/**
	 * Best points total shown in the status bar; it starts at game.scores[0] and only rises,
	 * through addScore.
	 */
	private int maxScore;
	/**
	 * paint and update branch on its state: 0 start-node controls, 1 item grid, 2 camera pan, 3
	 * direct movement, 4 message box, 5 two-line prompt.
	 */
	private StateMachine mode;
	/**
	 * Ranges over 0..slots.length, where the last value is the skip-turn entry.
	 */
	private int selectedIndex;
	/**
	 * Top-left of the view in level pixels; centerCamera recomputes it on every paint.
	 */
	public int cameraX;
	public int cameraY;
	/**
	 * Pan per update in state 2: ±8 while a direction key is held, 0 after it is released.
	 */
	private int scrollDx;
	private int scrollDy;
	/**
	 * Table from buildTransitionTable, shared by every Pathfinder made for nodes other than the
	 * start node.
	 */
	private int [][] moveTable;
	/**
	 * Steps the current node while it is not the start node; it is null during the player's turn.
	 */
	private Pathfinder helper;
	/**
	 * Every unit and node of the level, filled in show(); movement, collision, allFinished and
	 * repelActors all walk it.
	 */
	public final Vector sprites;
	/**
	 * The box shows the first entry, and each key release in state 4 removes it.
	 */
	private final Vector messages = new Vector();
	/**
	 * Node states at the last check, compared entry by entry to count how many changed in one
	 * update.
	 */
	private int [] lastCounts;
	/**
	 * Sum of node states at the previous turn end. At -1 the first difference is negative, so no
	 * turn bonus is paid the first time.
	 */
	private int lastTotal = -1;
	/**
	 * Set once defeat or victory has been announced; it stops further combo scoring and turn
	 * handoff.
	 */
	private boolean finished;

	public BattleScreen (GameScreen game, Level progress, int [] ammo, int money, int power, int health)
	{
		super (game);
		sprites = new Vector();
		this.progress = progress;
		maxScore = game.scores[0];
		this.ammo = ammo;
		this.money = money;
		this.health = health;
		this.power = power;
	}

	public final void paint (Graphics g)
	{
		int sw = game.getWidth();
		int sh = game.getHeight();
		int fh = g.getFont().getHeight();
		// Offset that centres text in a row. Shift binds looser than minus, so this is (fh -
		// baseline) / 2, e.g. (16 - 13) >> 1 = 1.
		int ty = fh - g.getFont().getBaselinePosition() >> 1;
		centerCamera();
		// Anchor 20 is TOP|LEFT. The background is offset by the camera, so the view scrolls over
		// it.
		g.drawImage (game.image, -this.cameraX, -this.cameraY, 20);
		this.level.paintWorld (-this.cameraX, -this.cameraY, sw, sh, g, this.images);
		g.setClip (0, 0, game.getWidth(), game.getHeight());

		// The status bar shows only in modes 0 or 1, and only while the start node holds the turn,
		// is ready and is in phase 0.
		if ((this.mode.state == 0 || this.mode.state == 1)
			&& this.level.currentNode == this.level.startNode
			&& this.level.startNode.isReady() && this.level.startNode.phase == 0)
		{
			// Status bar background
			g.drawImage (this.images[22], 0, 0, 20);
			g.setColor (0x00FFFFFF);
			// The label index is 13 plus the star rating of the current points.
			g.drawString (this.strings[13 + game.getStarRating (this.level.startNode.points)], 3, ty, 20);
			g.drawString (Integer.toString (this.maxScore), 120, ty, 24);
			g.drawString (this.strings[8], 138, ty, 20);
			g.drawString (Integer.toString (this.progress.type + 1), 170, ty, 24);
			g.drawString (this.level.startNode.getHealth() + "/" + this.level.startNode.fullHealth, 70, 22 + ty, 24);
			g.drawString (Integer.toString (this.level.startNode.charge), 110, 22 + ty, 24);
			g.drawString (Integer.toString (this.level.startNode.money), 165, 22 + ty, 24);
			// Counts down from T-6 as the start node's timer rises.
			g.drawString ("T-" + (6 - this.level.startNode.timer), 148, 50 + ty, 20);
			// Corner decorations
			g.drawImage (this.images[20], 0, sh, 36);
			// Anchors 36 and 40 are BOTTOM|LEFT and BOTTOM|RIGHT, which pin images 20 and 21 to
			// the lower corners.
			g.drawImage (this.images[21], sw, sh, 40);
		}

		if (this.mode.state == 2)
		{
			// Camera pan edge indicators
			int hw = sw >> 1;
			int hh = sh >> 1;
			// Anchors 6, 10, 17 and 33 centre each arrow on the left, right, top and bottom edge.
			g.drawImage (this.images[0], 0, hh, 6);
			g.drawImage (this.images[1], sw, hh, 10);
			g.drawImage (this.images[2], hw, 0, 17);
			g.drawImage (this.images[3], hw, sh, 33);
		}
		else if (this.mode.state == 1)
		{
			// Item selection grid
			int infoBarH = 32 + (fh + 2 << 1);
			int panelX = 0;
			// The panel sits above the bottom-left corner image. It stacks a name row, a 32-pixel
			// icon area and a count row; each text row is fh + 2 high.
			int panelY = sh - infoBarH - this.images[20].getHeight();
			int totalSlots = 1 + this.level.startNode.slots.length;
			g.setColor (0x0074641A);
			// Cells per row is half the total, rounded up. With 4 slots the total is 5 and cols is
			// 3, so the panel is 3 * 18 = 54 wide.
			int cols = (totalSlots >> 1) + totalSlots % 2;
			int headerH = cols * 18;
			g.fillRect (panelX, panelY, headerH, fh + 2);
			g.setColor (0);
			g.drawRect (panelX, panelY, headerH, fh + 2);
			g.setColor (16777215);
			String selName = this.strings[25];
			// The skip-turn entry has no item, so it keeps strings[25] as its label.
			if (this.selectedIndex < this.level.startNode.slots.length) { selName = this.level.startNode.items[this.selectedIndex].label; }
			g.drawString (selName, 2, panelY + ty, 20);
			panelY += fh + 2;
			g.setColor (0x00483D0B);
			g.fillRect (panelX, panelY, headerH, 32);
			g.setColor (0);
			g.drawRect (panelX, panelY, headerH, 32);

			// The loop runs to slots.length inclusive. The extra last cell is the skip-turn entry,
			// labelled strings[25], and it shows the rightmost 15 px of image 18. The other cells
			// show image 18 shifted by 15*j, with the clip leaving one 15-px frame visible.
			for (int j = 0; j <= this.level.startNode.slots.length; j++)
			{
				// col holds the row index. With cols 3, j = 4 lands in row 1, at x = 15 + 1 and 16
				// pixels below the icon area's top.
				int col = j / cols;
				int cellX = (j % cols) * 15 + panelX + 1;
				int cellY = col * 16 + panelY;
				// Clipping to one 15-pixel cell lets only one frame of the image strip show.
				g.setClip (cellX, cellY, 15, 15);
				if (j == this.selectedIndex) { g.setColor (0x00C4AB36); g.fillRect (cellX, cellY, 15, 15); }
				if (j == this.level.startNode.slots.length) { g.drawImage (this.images[18], -this.images[18].getWidth() + 15 + cellX, cellY, 20); }
				else { g.drawImage (this.images[18], cellX - (15 * j), cellY, 20); }
				g.setClip (0, 0, sw, sh); g.setColor (0); g.drawRect (cellX - 1, cellY, 15, 15);
			}

			panelY += 32;
			g.setColor (0x0074641A);
			g.fillRect (panelX, panelY, headerH, fh + 2);
			g.setColor (0);
			g.drawRect (panelX, panelY, headerH, fh + 2);

			if (this.selectedIndex < this.level.startNode.slots.length)
			{
				g.setColor (16777215);
				// Shows the count held in the selected slot.
				g.drawString (" x " + this.level.startNode.slots[this.selectedIndex], 2, panelY + ty, 20);
			}
		}
		else if (this.mode.state == 4)
		{
			// Dialog text box
			Vector lines = game.wrapText (this.messages.firstElement().toString(), sw - 30);
			// Lines wrap at sw - 30, and the box is one font row high per line.
			int bh = lines.size() * fh;
			int bw = 0;

			for (java.util.Enumeration enu = lines.elements(); enu.hasMoreElements();)
			{
				int tw = g.getFont().stringWidth (enu.nextElement().toString());
				if (tw > bw) { bw = tw; }
			}

			// bw is the widest wrapped line, and the box is centred: sw 176 and bw 120 give bx 28.
			int bx = sw - bw >> 1;
			int by = sh - bh >> 1;
			g.setColor (0x001F54B2);
			g.fillRect (bx - 2, by - 2, bw + 4, bh + 4);
			g.setColor (16777215);
			g.drawRect (bx - 2, by - 2, bw + 4, bh + 4);
			g.setColor (16777215);

			for (java.util.Enumeration enu = lines.elements(); enu.hasMoreElements();)
			{
				g.drawString (enu.nextElement().toString(), bx, by + ty, 20);
				by += fh;
			}
		}
		else if (this.mode.state == 5)
		{
			// Two-line prompt overlay
			int width1 = g.getFont().stringWidth (this.strings[1]);
			int width0 = g.getFont().stringWidth (this.strings[0]);
			int nw = width1;
			if (width0 > width1) { nw = width0; }
			// The box fits the wider of the two strings plus 4 pixels on each side; anchor 17
			// centres each line on the screen.
			int px = sw - nw - 8 >> 1;
			int boxH = (fh << 1) + 8;
			int py = sh - boxH >> 1;
			g.setColor (0x001F54B2);
			g.fillRect (px, py, nw + 8, boxH);
			g.setColor (16777215);
			g.drawRect (px, py, nw + 8, boxH);
			int centerX = sw >> 1;
			py += 4;
			g.setColor (16777215);
			g.drawString (this.strings[1], centerX, py + ty, 17);
			g.drawString (this.strings[0], centerX, py + fh + ty, 17);
		}
	}

	public final void centerCamera()
	{
		int sw = game.getWidth();
		int sh = game.getHeight();
		// The view follows lastHit when it is set; otherwise the previous camera position,
		// including any pan, is kept.
		if (this.level.lastHit != null)
		{
			this.cameraX = this.level.lastHit.getX() - (sw >> 1);
			this.cameraY = this.level.lastHit.getY() - (sh >> 1);
		}
		// In state 3 the view follows posX/posY instead, and the cast requires lastHit to be an
		// Enemy there.
		if (this.mode.state == 3)
		{
			this.cameraX = ((Enemy)this.level.lastHit).posX - (sw >> 1);
			this.cameraY = ((Enemy)this.level.lastHit).posY - (sh >> 1);
		}
		// The camera is clamped to the level: with width 500, sw 176 and cameraX 400, cameraX
		// becomes 324.
		if (this.cameraX < 0) { this.cameraX = 0; }
		else if (this.cameraX + sw > this.level.width) { this.cameraX = this.level.width - sw; }
		if (this.cameraY < 0) { this.cameraY = 0; }
		else if (this.cameraY + sh > this.level.height) { this.cameraY = this.level.height - sh; }
	}

	public final void update (long step)
	{
		// Track 1 is requested on every update while neither victory nor defeat holds.
		if (!this.level.isComplete() && !this.level.startNode.isDefeated()) { game.playTrack (1); }

		// In state 5 the world is frozen and only the key loop below runs.
		if (this.mode.state != 5)
		{
			this.cameraX += this.scrollDx;
			this.cameraY += this.scrollDy;
			// The level always advances by one step, whatever step was passed in.
			this.level.update (1L);

			for (java.util.Enumeration actors = this.sprites.elements(); actors.hasMoreElements();)
			{
				Actor actor = (Actor)actors.nextElement();
				if (!actor.isStopped())
				{
					// The old position is kept so findCollision can test the whole path from the old
					// point to the new one.
					int px = actor.getX();
					int py = actor.getY();
					actor.move (1L);
					int [] hitPoint = {0, 0};
					// hitPoint receives the contact point. The mover bounces first, then the
					// struck actor takes the hit.
					Actor hit = actor.findCollision (px, py, actor.getX(), actor.getY(), hitPoint);
					if (hit != null) { actor.onBounce (hit, hitPoint[0], hitPoint[1]); hit.onHit (actor, hitPoint[0], hitPoint[1]); }
					// Only the right and bottom edges remove an actor.
					if (actor.getX() > this.level.width || actor.getY() > this.level.height) { actor.remove(); }
				}
			}

			// Combo scoring runs only during the player's turn while particles are live.
			if (!this.finished && this.level.currentNode == this.level.startNode && this.level.particles.size() > 0)
			{
				int [] counts = this.level.getNodeStates();
				int sum = 0;
				if (counts != null)
				{
					int changed = 0;

					for (int i = 0; i < counts.length; i++)
					{
						sum += counts[i];
						if (this.lastCounts[i] != counts[i])
						{
							// Each state that changes to zero or below earns 50.
							if (counts[i] <= 0) { addScore (50); }

							this.lastCounts[i] = counts[i];
							changed++;
						}
					}

					// Two or more changes in one update earn a combo: 2 gives 20, 3 gives 40, 4
					// gives 80 and more gives 120. The message shows the amount.
					if (changed > 4) { showMessageWithValue (5, 120); addScore (120); }
					else if (changed == 4) { showMessageWithValue (4, 80); addScore (80); }
					else if (changed == 3) { showMessageWithValue (3, 40); addScore (40); }
					else if (changed == 2) { showMessageWithValue (2, 20); addScore (20); }
				}
			}

			if (this.helper != null) { this.helper.step(); }

			// A turn end is judged only once every sprite has stopped, no particles remain and no
			// message is showing.
			if (!this.finished && allFinished() && this.level.particles.size() == 0 && this.mode.state != 4)
			{
				int remaining = 0;
				int [] states = this.level.getNodeStates();
				// Snapshots the states into lastCounts so the next combo check starts from this
				// turn's end, and totals them.
				if (states != null) { this.lastCounts = new int [states.length]; for (int k = 0; k < states.length; k++) { remaining += states[k]; this.lastCounts[k] = states[k]; } }

				// Defeat is checked before victory, so if both hold, the defeat message wins.
				if (this.level.startNode.isDefeated())
				{
					showMessage (7);
					game.playTrack (2);
					game.startPlayback();
					this.finished = true;
				}
				else if (this.level.isComplete() && (this.level.startNode.hasActed() || this.level.startNode.isReady()))
				{
					showMessage (6);
					this.finished = true;
				}
				else if (this.level.currentNode.hasActed() || this.level.currentNode.isDefeated())
				{
					if (this.level.currentNode == this.level.startNode)
					{
						// The bonus depends on how far the total fell since the last turn end. For
						// example, 250 then 100 is a fall of 150: that passes 140 but not 200,
						// giving message 11 and 80 points.
						if (this.lastTotal - remaining >= 200) { showMessageWithValue (12, 120); addScore (120); }
						else if (this.lastTotal - remaining >= 140) { showMessageWithValue (11, 80); addScore (80); }
						else if (this.lastTotal - remaining >= 100) { showMessageWithValue (10, 40); addScore (40); }
						else if (this.lastTotal - remaining >= 60) { showMessageWithValue (9, 20); addScore (20); }
					}

					if (!this.finished && this.mode.state != 4 && this.mode.state != 5 && !this.level.isComplete() && !this.level.startNode.isDefeated())
					{
						// Hands the turn on: the next node is activated and the camera follows it.
						Enemy nx = this.level.nextNode();
						game.stopPlayback();
						nx.activate();
						this.level.lastHit = nx;
						if (nx == this.level.startNode) { this.helper = null; }
						else { this.helper = new Pathfinder (nx, this.mode, this.moveTable, this); }
					}

					// Kept for the difference at the next turn end.
					this.lastTotal = remaining;
				}
			}
		}

		// Events drain one per pass. key[0] is 0 on press and 1 on release; key[1] is the key
		// code, where 48 to 57 are the digit keys, 42 is star and 35 is pound, as in Canvas.
		for (int [] key = game.pollKeyEvent(); key != null; key = game.pollKeyEvent())
		{
			// Releasing any key in the prompt moves to the message box and drops the rest of the
			// queue.
			if (this.mode.state == 5 && key[0] == 1)
			{
				this.mode.setState (4);
				game.resetKeyQueue();
				return;
			}
			else if (this.mode.state == 4 && key[0] == 1)
			{
				// Drops the shown message; once none remain, the outcome decides what follows.
				this.messages.removeElement (this.messages.firstElement());
				if (this.messages.size() == 0)
				{
					if (this.finished && this.level.startNode.isDefeated())
					{
						game.setScene (new LoadingBars (game, new LevelScreen (game, this.progress)));
					}
					else if (this.finished && this.level.isComplete() && (this.level.startNode.hasActed() || this.level.startNode.isReady()))
					{
						// Victory records the score, then progress.load is called for the next
						// type. If it returns false, the splash screen follows instead of another
						// level.
						game.addScore (game, this.progress.name, this.level.startNode.points, this.progress.id);
						if (this.progress.load (1 + this.progress.type, this.ammo, this.health, this.power, this.level.startNode.money, this.level.startNode.points))
						{
							game.setScene (new LoadingBars (game, new LevelScreen (game, this.progress)));
						}
						else
						{
							game.setScene (new LoadingBars (game, new SplashScreen (game)));
						}

						game.saveSettings();
					}
					else { this.mode.setState (3); }
				}

				game.resetKeyQueue();
				return;
			}
			else if (key[1] == GameScreen.backKeyCode && key[0] == 1)
			{
				// Releasing the back key opens the item menu, which receives this screen.
				game.setScene (new LoadingBars (game, new ItemMenuScreen (game, this)));
				return;
			}
			else if (this.mode.state == 3)
			{
				// In state 3, keys 2/4/6/8 steer the start node at 4 per step while held.
				// Releasing 5 stops the node, passes 2 to the mode machine and refocuses the
				// camera.
				if (key[0] == 0)
				{
					if (key[1] == 50) { this.level.startNode.moveY = -4; }
					else if (key[1] == 52) { this.level.startNode.moveX = -4; }
					else if (key[1] == 54) { this.level.startNode.moveX = 4; }
					else if (key[1] == 56) { this.level.startNode.moveY = 4; }
				}
				else if (key[1] == 50 || key[1] == 56) { this.level.startNode.moveY = 0; }
				else if (key[1] == 52 || key[1] == 54) { this.level.startNode.moveX = 0; }
				else if (key[1] == 53)
				{
					this.level.startNode.stop();
					this.mode.setState (2);
					this.level.lastHit = this.level.startNode;
					game.resetKeyQueue();
					return;
				}

				// continue rather than return, so several movement events can apply in one update.
				continue;
			}

			// The remaining controls act only during the player's turn.
			if (this.level.currentNode == this.level.startNode)
			{
				if (key[1] == 42 && key[0] == 1)
				{
					// After passing 0 to the machine: if it is now in state 1, the saved slot is
					// preselected; otherwise the current choice is applied.
					this.mode.setState (0);
					if (this.mode.state == 1) { this.selectedIndex = this.level.startNode.savedSlot; }
					else if (this.selectedIndex < this.level.startNode.slots.length) { this.level.startNode.selectItem (this.selectedIndex); }
					else { this.level.startNode.skipTurn(); }

					this.level.lastHit = this.level.startNode;
					game.resetKeyQueue();
					return;
				}
				else if (key[1] == 35 && key[0] == 1)
				{
					// Toggles whether the camera follows the start node; with lastHit null,
					// centerCamera leaves the view where it is.
					this.mode.setState (1);
					if (this.level.lastHit == null) { this.level.lastHit = this.level.startNode; }
					else { this.level.lastHit = null; }

					game.resetKeyQueue();
					return;
				}
				else if (this.mode.state == 1)
				{
					int total = 1 + this.level.startNode.slots.length;
					// Grid movement wraps. Left and right step by one through the whole list; up
					// and down step by a row. With total 5 and col 3, up from 1 gives (1 - 3 + 5)
					// % 5 = 3.
					int col = (total >> 1) + total % 2;
					if (key[1] == 53 && key[0] == 1)
					{
						this.mode.setState (0);
						if (this.selectedIndex < this.level.startNode.slots.length) { this.level.startNode.selectItem (this.selectedIndex); }
						else { this.level.startNode.skipTurn(); }

						game.resetKeyQueue();
						return;
					}
					else if (key[1] == 54 && key[0] == 1)
					{
						this.selectedIndex++;
						if (this.selectedIndex > this.level.startNode.slots.length) { this.selectedIndex = 0; }
					}
					else if (key[1] == 52 && key[0] == 1)
					{
						this.selectedIndex--;
						if (this.selectedIndex < 0) { this.selectedIndex = this.level.startNode.slots.length; }
					}
					else if (key[1] == 50 && key[0] == 1) { this.selectedIndex = ((this.selectedIndex - col) + total) % total; }
					else if (key[1] == 56 && key[0] == 1) { this.selectedIndex = (this.selectedIndex + col + total) % total; }
				}
				else if (this.mode.state == 0)
				{
					// Keys 4/6 shift by ±6 and keys 2/8 by ±5, where 2 is positive. Holding 5
					// boosts and releasing it attacks; 1 and 3 jump. Pressed keys also refocus the
					// camera.
					if ((key[1] == 52 || key[1] == 54) && key[0] == 0) { this.level.startNode.shiftX (key[1] == 54 ? 6 : -6); this.level.lastHit = this.level.startNode; }
					else if ((key[1] == 52 || key[1] == 54) && key[0] == 1) { this.level.startNode.endShiftX(); }
					else if ((key[1] == 50 || key[1] == 56) && key[0] == 0) { this.level.startNode.shiftY (key[1] == 50 ? 5 : -5); this.level.lastHit = this.level.startNode; }
					else if ((key[1] == 50 || key[1] == 56) && key[0] == 1) { this.level.startNode.release(); }
					else if (key[1] == 53 && key[0] == 0) { this.level.startNode.boost (6); this.level.lastHit = this.level.startNode; }
					else if (key[1] == 53 && key[0] == 1)
					{
						// The camera is updated first so that attack receives the current view
						// offset.
						centerCamera();
						this.level.startNode.attack (this.mode, game.getWidth(), this.cameraX, this);
						game.resetKeyQueue();
						return;
					}
					else if ((key[1] == 49 || key[1] == 51) && key[0] == 1)
					{
						this.level.startNode.jump (key[1] == 51 ? 1 : -1);
						this.level.lastHit = this.level.startNode;
						game.resetKeyQueue();
						return;
					}
				}
				else if (this.mode.state == 2)
				{
					if (key[0] == 0)
					{
						// Pressed keys set the scroll speed, which the top of update adds to the
						// camera; releases clear it.
						if (key[1] == 50) { this.scrollDy = -8; }
						else if (key[1] == 52) { this.scrollDx = -8; }
						else if (key[1] == 54) { this.scrollDx = 8; }
						else if (key[1] == 56) { this.scrollDy = 8; }
					}
					else if (key[1] == 50 || key[1] == 56) { this.scrollDy = 0; }
					else if (key[1] == 52 || key[1] == 54) { this.scrollDx = 0; }
				}
			}
		}
	}

	public final void show()
	{
		// game.cursor is bumped after each loading step, from 0 to 21.
		System.gc();
		game.cursor = 0;

		// The level file is named from progress.type, e.g. type 2 reads "2.lvl". A failure is
		// caught here and level keeps its previous value.
		try { this.level = new LevelMap (this.ammo, this.power, this.health, this.money, this.progress.points, new DataInputStream (new ByteArrayInputStream (game.readResource (this.progress.type + ".lvl"))), game.loadMenuItems(), this); }
		catch (Exception e) {}

		game.cursor = 1;
		ResourceBundle rb = loadBundle();
		loadFrame (rb, 13);
		game.cursor = 2;
		loadFrame (rb, 7 + this.level.stage);
		game.cursor = 3;
		// The background is drawn once into game.graphics from the stage image and image 13, and
		// both references are dropped afterwards.
		this.level.paintBackground (0, 0, game.graphics, this.images[7 + this.level.stage], this.images[13], this.level.width, this.level.height);
		game.cursor = 4;
		this.images[13] = null;
		this.images[7 + this.level.stage] = null;
		System.gc();
		game.cursor = 5;

		// Units, then nodes, are added in reverse order; each unit also loads the frame for its
		// type.
		for (int i = this.level.units.length - 1; i >= 0; i--)
		{
			this.sprites.addElement (this.level.units[i]);
			loadFrame (rb, 33 + this.level.units[i].type);
		}

		game.cursor = 6;

		for (int i = this.level.nodes.length - 1; i >= 0; i--) { this.sprites.addElement (this.level.nodes[i]); }

		game.cursor = 7;

		for (int i = this.level.nodes.length - 1; i >= 0; i--) { loadFrame (rb, 14 + this.level.nodes[i].imageIndex); }

		game.cursor = 8;
		loadFrame (rb, 18);
		game.cursor = 9;
		loadFrame (rb, 23);
		game.cursor = 10;
		loadFrame (rb, 22);
		game.cursor = 11;
		loadFrame (rb, 19);
		game.cursor = 12;
		loadFrame (rb, 20);
		game.cursor = 13;
		loadFrame (rb, 21);
		game.cursor = 14;
		Cell [] cells = game.loadMenuItems();
		game.cursor = 15;

		// A positive count loads frame 28 + count - 1. Type -2 sets the matching slot to 3; type
		// -3 empties it and clears the start node's timer.
		for (int i = 0; i < cells.length; i++)
		{
			if (cells[i].count > 0) { loadFrame (rb, 28 + (cells[i].count - 1)); }

			if (cells[i].type == -2) { this.level.startNode.slots[i] = 3; }
			else if (cells[i].type == -3) { this.level.startNode.slots[i] = 0; this.level.startNode.timer = 0; }
		}

		game.cursor = 16;
		loadFrame (rb, 0);
		loadFrame (rb, 1);
		loadFrame (rb, 2);
		loadFrame (rb, 3);
		game.cursor = 17;

		// These tables are static and read only while sine is null, so they load once per run.
		// Each block is an int length followed by that many ints.
		if (GameScreen.sine == null)
		{
			DataInputStream dis = new DataInputStream (new ByteArrayInputStream (game.readResource ("c.m")));

			try
			{
				GameScreen.sine = new int [dis.readInt()];
				int count = GameScreen.sine.length;

				for (int i = 0; i < count; i++) { GameScreen.sine[i] = dis.readInt(); }

				GameScreen.cosine = new int [dis.readInt()];
				count = GameScreen.cosine.length;

				for (int i = 0; i < count; i++) { GameScreen.cosine[i] = dis.readInt(); }

				GameScreen.bufferC = new int [dis.readInt()];
				count = GameScreen.bufferC.length;

				for (int i = 0; i < count; i++) { GameScreen.bufferC[i] = dis.readInt(); }
			}
			catch (Exception e) {}
		}

		game.cursor = 18;
		this.strings = game.loadStrings (3);
		game.cursor = 19;
		// moveTable feeds the Pathfinders, while the mode machine uses the table from
		// buildMoveTable and starts in state 0.
		this.moveTable = buildTransitionTable();
		this.mode = new StateMachine (buildMoveTable(), null);
		this.mode.enter (0);
		game.cursor = 20;
		this.visible = true;
		game.cursor = 21;
	}

	public final void hide()
	{
		this.mode.setState (4);
	}

	private final void showMessage (int index)
	{
		game.resetKeyQueue();
		this.messages.addElement (this.strings[index]);
		// New messages queue behind the one shown; the state change is skipped while the box is
		// already up.
		if (this.mode.state != 4) { this.mode.setState (3); }
	}

	private final void showMessageWithValue (int msgIdx, int val)
	{
		game.resetKeyQueue();
		this.messages.addElement (this.strings[msgIdx] + val);
		if (this.mode.state != 4) { this.mode.setState (3); }
	}

	private final int [][] buildMoveTable()
	{
		// Transition table for the screen's mode state machine; unlisted entries keep the current state
		int [][] tbl = new int [6][5];
		// Rows are states 0 to 5 and columns are inputs 0 to 4; for example, row 0 sends input 2
		// to state 3.
		for (int row = tbl.length - 1; row >= 0; row--) { for (int col = tbl[row].length - 1; col >= 0; col--) { tbl[row][col] = row; } }
		tbl[0][0] = 1; tbl[0][1] = 2; tbl[0][2] = 3; tbl[0][3] = 4; tbl[0][4] = 5;
		tbl[1][0] = 0; tbl[1][1] = 2; tbl[1][4] = 5;
		tbl[2][1] = 0; tbl[2][0] = 1; tbl[2][4] = 5;
		tbl[3][2] = 0; tbl[3][4] = 5;
		tbl[4][3] = 0;
		tbl[5][4] = 0; tbl[5][3] = 4;
		return tbl;
	}

	private final int [][] buildTransitionTable()
	{
		// Transition table handed to each pathfinder; unlisted entries keep the current state
		int [][] tbl = new int [6][6];
		// Rows 0 to 3 step forward when the input equals the row, and input 3 sends rows 1 to 3 to
		// state 4. Row 4 returns to 0 on input 4 and goes to 5 on input 5.
		for (int row = tbl.length - 1; row >= 0; row--) { for (int col = tbl[row].length - 1; col >= 0; col--) { tbl[row][col] = row; } }
		tbl[0][0] = 1;
		tbl[1][1] = 2; tbl[1][3] = 4;
		tbl[2][2] = 3; tbl[2][3] = 4;
		tbl[3][3] = 4;
		tbl[4][4] = 0; tbl[4][5] = 5;
		return tbl;
	}

	/**
	 * Points and money always rise together. maxScore tracks the best points total and starts from
	 * game.scores[0].
	 */
	private final void addScore (int amount)
	{
		this.level.startNode.points += amount;
		this.level.startNode.money += amount;
		if (this.level.startNode.points > this.maxScore) { this.maxScore = this.level.startNode.points; }
	}

	public final boolean allFinished()
	{
		for (java.util.Enumeration actors = this.sprites.elements(); actors.hasMoreElements();)
		{
			// One moving actor is enough to return false; an empty list returns true.
			if (!((Actor)actors.nextElement()).isStopped()) { return false; }
		}

		return true;
	}

	public final void repelActors (int cx, int cy, int radius2, int force, int decay, int scale)
	{
		// Push actors away from the given point, weaker with distance beyond the radius
		for (java.util.Enumeration actors = this.sprites.elements(); actors.hasMoreElements();)
		{
			Actor actor = (Actor)actors.nextElement();
			int px = actor.getX();
			int py = actor.getY();
			// Distance is Manhattan and is compared with radius2 as it stands.
			int dist = Math.abs (px - cx) + Math.abs (py - cy);
			// Inside the radius an actor gets a sideways push of 2 away from the point, or none if
			// it is level with it, and a vertical speed of -force / scale.
			if (dist <= radius2) { if (px > cx) { actor.setVx (2); } else if (px < cx) { actor.setVx (-2); } actor.setVy ((-force) / scale); actor.onHit (null, px, py); }
			else
			{
				// Beyond the radius the force drops by decay per unit of distance. With force 300,
				// decay 10, scale 10, radius2 20 and dist 30, the result is (300 - 100) / 10 = 20.
				// Zero or less gives no push.
				int force2 = (force - ((dist - radius2) * decay)) / scale;
				if (force2 > 0)
				{
					if (px > cx) { actor.setVx (2); } else if (px < cx) { actor.setVx (-2); }
					actor.setVy (-force2); actor.onHit (null, px, py);
				}
			}
		}
	}
}
