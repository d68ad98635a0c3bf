/*
 * Runs a two-player mahjong game between the player and a computer opponent, who draw from one
 * shared wall of per-code counts. Each side keeps a sorted tile array in step with a per-code
 * count array, plus meld arrays recorded by tile code. The phase field drives play: in phases 0
 * and 1 buildActions lists the player's legal moves, updateHighlight marks the tiles each move
 * uses and performAction applies the selected one. A player discard sets phase 2, and processDraw
 * plays the opponent's claim, draw and discard before returning to phase 1; phase 3 ends the game
 * with resultCode. loadResources must run before startGame, which needs the analyzer it creates.
 */
package com.fenteza.mahjong;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

/**
 * Holds one game between the player (handCards, handCounts, drawnTile) and the opponent (opponentHand,
 * opponentCounts), who both draw from wallCounts. Tile codes run 0..33; codes below 27 form suits of
 * nine, so code % 9 is the rank.
 */
public class MahjongTable {

	/**
	 * Set by the constructor and shared by every instance because it is static; loadResources and
	 * loadLevelDialogs reach the canvas through it.
	 */
	public static KMjMidlet midlet;

	/**
	 * Seeded by startGame and handed to the analyzer, so one seed fixes the deal and whatever the
	 * analyzer draws from the same generator.
	 */
	static Random random;
	/**
	 * Concealed tiles in ascending code order, valid up to handSize; the freshly drawn tile is
	 * held apart in drawnTile until a discard or meld folds it in.
	 */
	public byte[] handCards = new byte[20];
	/**
	 * The opponent's concealed tiles in ascending order, valid up to opponentHandSize; the
	 * opponent holds no separate drawn tile.
	 */
	public byte[] opponentHand = new byte[20];
	final static byte MAX_TILES = 34;
	/**
	 * Only sizes highlightedTiles, giving 14 flags.
	 */
	final static byte DRAWN_SLOT = 13;

	/**
	 * The player's discards in order, indexed by discardCount; the matching discardUnclaimed entry
	 * turns false when the opponent melds that tile.
	 */
	public byte[] discards = new byte[6 * 4 + 1];
	public boolean[] discardUnclaimed = new boolean[6 * 4 + 1];

	/**
	 * Indexed by drawCount; an entry of opponentDiscardUnclaimed turns false when the player
	 * claims that discard.
	 */
	public byte[] opponentDiscards = new byte[6 * 4 + 1];
	public boolean[] opponentDiscardUnclaimed = new boolean[6 * 4 + 1];
	/**
	 * -1 while the player holds no drawn tile, as after a discard or a meld.
	 */
	byte drawnTile;

	/**
	 * The player's latest discard, which processDraw offers to the opponent; -1 once the opponent
	 * has drawn instead.
	 */
	byte claimTile;
	/**
	 * The opponent's latest discard that the player may claim in phase 1; -1 when there is none,
	 * so buildActions offers only a draw.
	 */
	byte currentTile;
	byte newTile;
	byte prevCursor;
	/**
	 * Index into handCards, -1 for the drawn tile, which the cursor methods treat as sitting after
	 * the last hand tile, and -2 for no selection after a discard or rebuild.
	 */
	byte cursor;
	byte sequenceCount;
	byte pungCount;
	byte meldedKongCount;
	byte concealedKongCount;
	byte handSize;
	byte discardCount;
	byte opponentSequenceCount;
	byte opponentPungCount;
	byte opponentMeldedKongCount;
	byte opponentConcealedKongCount;
	byte opponentHandSize;
	/**
	 * Counts the opponent's discards and so its turns; processDraw ends the game with no winner
	 * once it reaches 20.
	 */
	byte drawCount;

	/**
	 * Each chow is stored by its lowest tile code; the other meld arrays store the repeated tile
	 * code.
	 */
	public byte[] sequenceMelds = new byte[4];
	public byte[] pungMelds = new byte[4];
	public byte[] meldedKongs = new byte[4];
	public byte[] concealedKongs = new byte[4];

	public byte[] opponentSequences = new byte[4];
	public byte[] opponentPungs = new byte[4];
	public byte[] opponentMeldedKongs = new byte[4];
	public byte[] opponentConcealedKongs = new byte[4];

	/**
	 * Copies of each code still in the wall, refilled to 4 by startGame and decremented only by
	 * drawRandomTile.
	 */
	public byte[] wallCounts = new byte[MAX_TILES];
	/**
	 * Includes drawnTile, so the counts sum to handSize plus one while a tile is drawn and to
	 * handSize otherwise.
	 */
	public byte[] handCounts = new byte[MAX_TILES];
	public byte[] opponentCounts = new byte[MAX_TILES];

	/**
	 * buildActions fills actions from index 0; actionCount is how many are valid and actionCursor
	 * the selected one.
	 */
	int actionCount;
	int actionCursor;
	MoveState[] actions;

	/**
	 * -1 before any game, 0 for the player's move after a draw, 1 for the player's reply to an
	 * opponent discard, 2 after the player discards, 3 when the game is over.
	 */
	int phase;
	/**
	 * Set by updateHighlight when a selected concealed kong uses the drawn tile as its fourth
	 * copy.
	 */
	boolean kongAvailable = false;
	/**
	 * 0 when the player wins, 1 when the opponent wins, -1 when the game ends with no winner.
	 */
	byte resultCode = -1;

	MahjongFanCalculator analyzer;

	/**
	 * Builds the analyzer from the fan tables in the resource; any failure prints the trace and
	 * destroys the MIDlet.
	 */
	public void loadResources() {
		try {
			InputStream in = midlet.canvas.getClass().getResourceAsStream("/res/Fan.png");
			System.gc();
			MahjongFanCalculator.loadTables(in);
			analyzer = new MahjongFanCalculator();
			in.close();
			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
			midlet.notifyDestroyed();
		}

		// Phase -1 makes updateHighlight do nothing until startGame; the ten MoveState objects are
		// reused by every buildActions call.
		phase = -1;
		actions = new MoveState[10];
		for (int i = 0; i < actions.length; i++)
			actions[i] = new MoveState();
	}

	public void clearFanList() {
		fanList = null;
		System.gc();
	}

	int seed;

	public MahjongTable(KMjMidlet midlet) {
		this.midlet = midlet;
	}

	/**
	 * A seed of -1 or -2 picks a time-based seed below 10,000,000, and any other value replays
	 * that deal exactly. The wall is refilled before dealing, so both hands come from 136 tiles:
	 * the player gets 13 plus a drawn tile, the opponent 13.
	 */
	public void startGame(int seed) {
		System.gc();
		if ((seed == -1) || (seed == -2)) {
			this.seed = (int) (System.currentTimeMillis() % 10000000);
		} else
			this.seed = seed;
		random = new Random(this.seed);
		analyzer.setRandom(random);
		for (int i = 0; i < MAX_TILES; i++)
			wallCounts[i] = 4;
		afterKong = false;
		afterClaim = true;
		dealHand();
		dealOpponentHand();
		phase = 0;
		highlighted = false;
		buildActions();
	}

	/**
	 * With a drawn tile, left steps from 0 to -1 (the drawn tile) and from -1 to the last hand
	 * tile; without one, 0 wraps to handSize - 1. A cursor of -2 is left unchanged.
	 */
	public void moveSelectionLeft() {
		prevCursor = cursor;
		if (cursor > 0)
			cursor = (byte) (cursor - 1);
		else if (cursor == -1) {
			cursor = (byte) (handSize - 1);
		} else if (cursor == 0) {
			if (drawnTile == -1)
				cursor = (byte) (handSize - 1);
			else
				cursor = -1;
		}
	}

	/**
	 * Treats the hand as rows of seven, slot i above slot i - 7, with the drawn tile at position
	 * handSize. Example with 13 tiles and a drawn tile: 6 goes to -1, 5 to 12, 12 to 5 and -1 to
	 * 6. Hands of six or fewer tiles do not move.
	 */
	public void moveSelectionRowUp() {
		if (handSize <= 6)
			return;
		if ((cursor <= 6) && (cursor != -1)) {
			if ((cursor + 7 == handSize) && (drawnTile != -1)) {
				cursor = -1;
			} else if (cursor + 7 < handSize) {
				cursor = (byte) (cursor + 7);
			}
		} else {
			cursor = (byte) ((cursor == -1) ? (handSize - 7) : (cursor - 7));
		}
	}

	public void moveSelectionUp() {
		moveSelectionRowUp();
	}

	/**
	 * Mirror of moveSelectionLeft: the last hand tile steps to the drawn tile when one is held,
	 * else wraps to 0, and -1 steps to 0.
	 */
	public void moveSelectionRight() {
		prevCursor = cursor;
		if ((cursor < handSize - 1) && (cursor >= 0))
			cursor = (byte) (cursor + 1);
		else if (cursor == -1)
			cursor = 0;
		else if (cursor == handSize - 1) {
			if (drawnTile >= 0)
				cursor = -1;
			else
				cursor = 0;
		}
	}

	/**
	 * Cycles with wraparound, so with three actions 0 goes to 2; a negative cursor is left alone.
	 * The highlight is then recomputed for the new action.
	 */
	public void selectPreviousAction() {

		if (actionCursor >= 0) {
			actionCursor--;
			if (actionCursor == -1)
				actionCursor = actionCount - 1;
		}
		updateHighlight();
	}

	public void selectNextAction() {
		if (actionCursor >= 0) {
			actionCursor++;
			if (actionCursor == actionCount)
				actionCursor = 0;
		}
		updateHighlight();
	}

	/**
	 * Picks codes uniformly from 0..33 and retries until one still has copies, so every code with
	 * copies left is equally likely whatever its count. The remainder by 34 lies in -33..33, so
	 * Math.abs keeps it a valid index. At least one tile must remain in the wall for the loop to
	 * end.
	 */
	private byte drawRandomTile() {
		byte tile;
		do {
			tile = (byte) Math.abs(random.nextInt() % MAX_TILES);
		} while (wallCounts[tile] == 0);
		wallCounts[tile]--;
		return tile;
	}

	/**
	 * Discards the selected tile without recording it and draws a replacement at once. With cursor
	 * 4 and a drawn tile, slot 4 is removed, later tiles shift left, the drawn tile is inserted in
	 * order and a new tile becomes drawnTile; with cursor -1 the drawn tile itself is dropped.
	 */
	public void discardSelected() {
		if (cursor >= 0) {
			byte discard = handCards[cursor];
			handCounts[discard]--;
			byte i;
			for (i = cursor; i < handSize - 1; i++)
				handCards[i] = handCards[i + 1];
			handSize--;
			if (drawnTile >= 0)
				insertHandTile(drawnTile);
		} else if (cursor == -1) {
			handCounts[drawnTile]--;
		}

		drawnTile = drawRandomTile();
		handCounts[drawnTile]++;
	}

	/**
	 * Resets the player's melds and hand, then deals 13 sorted tiles and one drawn tile, all
	 * counted in handCounts; cursor -1 starts on the drawn tile.
	 */
	private void dealHand() {
		discardCount = 0;
		concealedKongCount = 0;
		meldedKongCount = 0;
		pungCount = 0;
		sequenceCount = 0;
		claimTile = -1;
		cursor = -1;
		handSize = 0;

		for (int i = 0; i < MAX_TILES; i++)
			handCounts[i] = 0;

		for (int i = 0; i < 13; i++) {
			byte newDrawnTile = drawRandomTile();
			insertHandTile(newDrawnTile);
			handCounts[newDrawnTile]++;
		}

		drawnTile = drawRandomTile();
		handCounts[drawnTile]++;
	}

	/**
	 * Inserts before the first tile not smaller, keeping handCards ascending; handCounts is left
	 * to the caller. Example: inserting 5 into 2,5,9 places it at index 1, giving 2,5,5,9.
	 */
	private void insertHandTile(byte tile) {
		int i = 0;
		while ((i < handSize) && (handCards[i] < tile))
			i++;
		for (int j = handSize; j > i; j--)
			handCards[j] = handCards[j - 1];
		handCards[i] = tile;
		handSize++;
	}

	/**
	 * Resets the opponent's melds, discard count and hand, then deals 13 tiles; the opponent gets
	 * no drawn tile here because processDraw draws for it.
	 */
	private void dealOpponentHand() {
		drawCount = 0;
		opponentConcealedKongCount = 0;
		opponentMeldedKongCount = 0;
		opponentPungCount = 0;
		opponentSequenceCount = 0;
		currentTile = -1;
		opponentHandSize = 0;
		for (int i = 0; i < MAX_TILES; i++)
			opponentCounts[i] = 0;

		for (int i = 0; i < 13; i++) {
			byte newDrawnTile = drawRandomTile();
			insertOpponentTile(newDrawnTile);
			opponentCounts[newDrawnTile]++;
		}
	}

	/**
	 * Removes one copy and decrements opponentCounts, whereas insertOpponentTile leaves counting to the
	 * caller.
	 */
	void removeOpponentTile(byte tile) {
		// A tile that is absent leaves both opponentHand and opponentCounts unchanged.
		for (byte i = 0; i < opponentHandSize; i++) {
			if (opponentHand[i] == tile) {
				for (int j = i; j < opponentHandSize - 1; j++)
					opponentHand[j] = opponentHand[j + 1];
				opponentCounts[tile]--;
				opponentHandSize--;
				return;
			}
		}
	}

	/**
	 * Same ordered insert as insertHandTile; the caller updates opponentCounts.
	 */
	void insertOpponentTile(byte tile) {
		int i = 0;
		while ((i < opponentHandSize) && (opponentHand[i] < tile))
			i++;
		for (int j = opponentHandSize; j > i; j--)
			opponentHand[j] = opponentHand[j - 1];
		opponentHand[i] = tile;
		opponentHandSize++;
	}

	/**
	 * Each action holds the exposed pung's tile, its index in pungMelds, and the matching hand
	 * index, or -1 when the drawn tile supplies the fourth copy.
	 */
	void addAddedKongActions() {
		// A pung whose code matches both the drawn tile and a hand tile yields one action for
		// each.
		for (int i = 0; i < pungCount; i++) {
			if (pungMelds[i] == drawnTile) {
				actions[actionCount++].setAddedKong(pungMelds[i], (byte) i,
						(byte) -1);
			}

			for (int j = 0; j < handSize; j++) {
				if (pungMelds[i] == handCards[j]) {
					actions[actionCount++].setAddedKong(pungMelds[i],
							(byte) i, (byte) j);
				}
			}
		}
	}

	/**
	 * handCounts includes the drawn tile, so a kong completed by the draw is offered too.
	 */
	void addConcealedKongActions() {
		for (byte i = 0; i < MAX_TILES; i++) {
			if (handCounts[i] == 4) {
				actions[actionCount++].setConcealedKong(i);
			}
		}
	}

	boolean afterKong;
	boolean afterClaim;

	ScrollList fanList;

	/**
	 * True when the only action is drawing, or when the player has made at least 20 discards and
	 * the first action, where buildActions puts any win, is neither a win nor a kong. State codes
	 * follow the case labels in updateHighlight and performAction.
	 */
	boolean noChoiceLeft() {
		// the only offered action is drawing
		if ((actionCount == 1) && (actions[0].state == 6)) {
			return true;
		}

		if (discardCount >= 20) {
			if ((actions[0].state != 0)
					&& (actions[0].state != 3)
					&& (actions[0].state != 4)
					&& (actions[0].state != 7)) {
				return true;
			}
			return false;
		}

		return false;
	}

	/**
	 * Returns the first matching slot when useHand is true, the last when false, or -1 when
	 * absent; since handCards is sorted, these are the two ends of a block of equal tiles.
	 */
	int findTileIndex(byte tile, boolean useHand) {
		if (useHand) {
			for (int i = 0; i < handSize; i++) {
				if (handCards[i] == tile)
					return i;
			}
		} else {
			for (int i = handSize - 1; i >= 0; i--) {
				if (handCards[i] == tile)
					return i;
			}
		}
		return -1;
	}

	boolean highlighted;
	/**
	 * One flag per hand slot, 14 in all; updateHighlight clears only the first handSize entries.
	 */
	boolean[] highlightedTiles = new boolean[DRAWN_SLOT + 1];

	/**
	 * Marks the hand slots the selected action uses, relying on handCards being sorted so copies
	 * of one code sit side by side. It does nothing outside phases 0 and 1 and expects
	 * actionCursor to index a built action.
	 */
	void updateHighlight() {
		highlighted = false;
		if (phase != 1 && phase != 0) {
			return;
		}
		kongAvailable = false;
		for (int i = 0; i < handSize; i++) {
			highlightedTiles[i] = false;
		}

		MoveState sel = actions[actionCursor];

		switch (sel.state) {
		case 2: // chow
			highlighted = true;

			// tiles[0] and tiles[1] are the two hand tiles that join the discard in the run.
			int x = findTileIndex(sel.tiles[0], false);
			highlightedTiles[x] = true;

			int y = findTileIndex(sel.tiles[1], true);
			highlightedTiles[y] = true;
			break;
		case 4: // concealed kong
			highlighted = true;
			int k = findTileIndex(sel.tiles[0], true);
			highlightedTiles[k] = highlightedTiles[k + 1] = highlightedTiles[k + 2] = true;

			// When the fourth copy is not at k + 3 it is the drawn tile, so only three slots are
			// marked and kongAvailable records it. Example: with 7,7,7,9 in hand and a drawn 7, k
			// is the first 7 and slot k + 3 holds 9.
			if ((k + 3 >= handSize) || (handCards[k + 3] != handCards[k])) {
				kongAvailable = true;
				break;
			}
			highlightedTiles[k + 3] = true;
			break;
		case 5: // pung
			highlighted = true;

			k = findTileIndex(sel.tiles[0], true);
			highlightedTiles[k] = highlightedTiles[k + 1] = true;
			break;
		case 3: // kong on a discard
			highlighted = true;

			k = findTileIndex(sel.tiles[0], true);
			highlightedTiles[k] = highlightedTiles[k + 1] = highlightedTiles[k + 2] = true;
			break;
		case 7: // kong added to an exposed pung
			highlighted = true;
			// tiles[2] is the hand slot of the fourth copy; -1 means the drawn tile supplies it,
			// so no hand slot is marked.
			if (sel.tiles[2] != -1)
				highlightedTiles[sel.tiles[2]] = true;
			break;
		default:
			break;
		}
	}

	/**
	 * Fills actions in a fixed order with the cursor on the first: in phase 0 a possible win,
	 * concealed kongs, added kongs, then discard, which is always present; in phase 1 a possible
	 * win, kong, pung and chows on the opponent's discard, then draw, which is always present.
	 */
	void buildActions() {
		actionCount = 0;

		actionCursor = 0;
		if (phase == 0) {
			// Flag bits passed to checkWin: 0x10 after a kong, 8 on the 20th discard, and 0x20
			// when no copy of the drawn tile's code remains in the wall or the opponent's hand.
			byte flags = 0;
			if (afterKong)
				flags |= 0x10;
			if (discardCount == 20)
				flags |= 8;
			if ((drawnTile != -1) && (wallCounts[drawnTile] == 0)
					&& (opponentCounts[drawnTile] == 0))
				flags |= 0x20;
			if (analyzer.checkWin(handCounts, drawnTile, flags, sequenceCount,
					pungCount, meldedKongCount, concealedKongCount, sequenceMelds, pungMelds,
					meldedKongs, concealedKongs)) {
				// lastActor records where the win was found: 0 on the player's own draw, 1 on the
				// opponent's discard.
				lastActor = 0;
				actions[actionCount++].setWin();
			}

			addConcealedKongActions();

			addAddedKongActions();

			actions[actionCount++].setDiscard();
		} else if (phase == 1) {
			if (currentTile != -1) {
				byte flags;
				// The claimed-discard check uses flags 1, or 3 once the opponent has made 20
				// discards.
				if (drawCount != 20)
					flags = 1;
				else
					flags = 3;
				if ((currentTile != -1) && (wallCounts[currentTile] == 0)
						&& (opponentCounts[currentTile] == 0))
					flags |= 0x20;
				if (analyzer.checkWin(handCounts, currentTile, flags,
						sequenceCount, pungCount, meldedKongCount, concealedKongCount,
						sequenceMelds, pungMelds, meldedKongs, concealedKongs)) {
					lastActor = 1;
					actions[actionCount++].setWin();
				}

				// Three copies yield both a kong and a pung action, since the pung test also
				// passes.
				if (handCounts[currentTile] == 3) {
					actions[actionCount++].setMeldedKong(currentTile);
				}

				if (handCounts[currentTile] >= 2) {
					actions[actionCount++].setPung(currentTile);
				}

				// Honour codes 27 and up form no runs, and the rank tests keep each run inside its
				// suit; for a discarded rank 3 the three tests look for 4 and 5, 1 and 2, and 2
				// and 4. The third setChow argument is always the run's lowest code.
				if (currentTile < 27) {
					if ((currentTile % 9 < 7) && (handCounts[currentTile + 1] > 0)
							&& (handCounts[currentTile + 2] > 0))
						actions[actionCount++].setChow((byte) (currentTile + 1),
								(byte) (currentTile + 2), (byte) currentTile);
					if ((currentTile % 9 > 1) && (handCounts[currentTile - 1] > 0)
							&& (handCounts[currentTile - 2] > 0)) {
						actions[actionCount++].setChow((byte) (currentTile - 2),
								(byte) (currentTile - 1), (byte) (currentTile - 2));
					}
					if ((currentTile % 9 > 0) && (currentTile % 9 < 8)
							&& (handCounts[currentTile - 1] > 0)
							&& (handCounts[currentTile + 1] > 0))
						actions[actionCount++].setChow((byte) (currentTile - 1),
								(byte) (currentTile + 1), (byte) (currentTile - 1));
				}
			}
			actions[actionCount++].setDraw();
		}

		updateHighlight();
	}

	/**
	 * Like discardSelected, but records the tile in discards and in claimTile for the opponent and
	 * draws nothing; drawnTile -1 and cursor -2 leave the player with no drawn tile and no
	 * selection until the next draw.
	 */
	void discardTile() {
		if (cursor >= 0) {
			byte discard = handCards[cursor];
			handCounts[discard]--;
			byte i;
			for (i = cursor; i < handSize - 1; i++)
				handCards[i] = handCards[i + 1];
			handSize--;
			if (drawnTile >= 0)
				insertHandTile(drawnTile);
			claimTile = discard;
			discardUnclaimed[discardCount] = true;
			discards[discardCount++] = discard;
		} else if (cursor == -1) {
			claimTile = drawnTile;
			discardUnclaimed[discardCount] = true;
			discards[discardCount++] = drawnTile;
			handCounts[drawnTile]--;
		}

		drawnTile = -1;
		cursor = -2;
	}

	/**
	 * Regenerates the sorted hand from handCounts after a meld changes them, folding any drawn
	 * tile into handCards. Example: two copies of code 3 and one of code 8 give 3,3,8 and handSize
	 * 3.
	 */
	public void rebuildHandFromCounts() {
		handSize = 0;
		for (byte i = 0; i < MAX_TILES; i++) {
			for (int j = 0; j < handCounts[i]; j++)
				handCards[handSize++] = i;
		}
		drawnTile = -1;
		cursor = -2;
	}

	int lastActor;

	/**
	 * In phase 0 a win ends the game, a discard passes the turn with phase 2, and a kong moves to
	 * phase 1 with no claimable tile, so only a replacement draw is offered, flagged by afterKong.
	 * Phase 1 claims take only the player's own copies from handCounts, since the claimed discard
	 * never entered them, and mark that opponent discard taken.
	 */
	void performAction() {
		if (phase == 0) {
			MoveState sel = actions[actionCursor];

			switch (sel.state) {
			case 0: // win
				phase = 3;
				resultCode = 0;
				break;
			case 1: // discard
				discardTile();
				phase = 2;
				afterKong = false;
				break;
			case 4: // concealed kong
				concealedKongs[concealedKongCount++] = sel.tiles[0];
				handCounts[sel.tiles[0]] -= 4;
				rebuildHandFromCounts();
				phase = 1;
				currentTile = -1;
				afterKong = true;
				break;
			case 7: // kong added to an exposed pung
				meldedKongs[meldedKongCount++] = sel.tiles[0];
				// One copy leaves the counts, whether it was the drawn tile or a hand tile.
				handCounts[sel.tiles[0]]--;
				rebuildHandFromCounts();
				phase = 1;
				afterKong = true;

				// Moves the upgraded pung out of pungMelds; tiles[1] is its index there.
				for (int j = sel.tiles[1]; j < pungCount - 1; j++)
					pungMelds[j] = pungMelds[j + 1];
				pungCount--;
				currentTile = -1;
				break;
			default:
				break;
			}

		} else if (phase == 1) {
			MoveState sel = actions[actionCursor];

			// Once the player has 20 or more discards, any reply but a win ends the game with no
			// winner.
			if ((discardCount >= 20) && (sel.state != 0)) {
				phase = 3;
				resultCode = -1;
				return;
			}

			switch (sel.state) {
			case 0: // win
				phase = 3;
				resultCode = 0;
				break;
			case 2: // chow
				sequenceMelds[sequenceCount++] = sel.extraTile;
				handCounts[sel.tiles[0]]--;
				handCounts[sel.tiles[1]]--;
				rebuildHandFromCounts();
				phase = 0;
				// After a chow or pung the rebuilt hand has no drawn tile and the player must
				// discard, so the cursor starts on slot 0.
				cursor = 0;
				afterKong = false;
				opponentDiscardUnclaimed[drawCount - 1] = false;
				break;
			case 3: // kong on a discard
				meldedKongs[meldedKongCount++] = sel.tiles[0];
				handCounts[sel.tiles[0]] -= 3;
				rebuildHandFromCounts();
				currentTile = -1;
				phase = 1;
				opponentDiscardUnclaimed[drawCount - 1] = false;
				afterKong = true;
				break;
			case 5: // pung
				pungMelds[pungCount++] = sel.tiles[0];
				handCounts[sel.tiles[0]] -= 2;
				rebuildHandFromCounts();
				phase = 0;
				cursor = 0;
				afterKong = false;
				opponentDiscardUnclaimed[drawCount - 1] = false;
				break;
			case 6: // draw
				drawSupplementTile();
				phase = 0;
				break;
			default:
				break;
			}
			// Cleared after every phase 1 action so the same discard cannot be claimed twice.
			currentTile = -1;
		}
	}

	/**
	 * Returns true when the opponent took the discard as a pung or run and must now discard
	 * without drawing. A kong returns false with afterClaim set, so processDraw draws a
	 * replacement. The claimed tile never enters opponentHand.
	 */
	boolean tryClaimMeld() {
		afterClaim = false;
		if (claimTile < 0)
			return false;
		byte flags;
		// Same flag values as the player's claim check, with 3 once the player has 20 discards.
		if (discardCount != 20)
			flags = 1;
		else
			flags = 3;
		if (analyzer.checkWin(opponentCounts, claimTile, flags, opponentSequenceCount,
				opponentPungCount, opponentMeldedKongCount, opponentConcealedKongCount, opponentSequences,
				opponentPungs, opponentMeldedKongs, opponentConcealedKongs)) {
			// The opponent wins on the player's discard; returning false lets processDraw see
			// phase 3 and stop.
			phase = 3;
			resultCode = 1;
			return false;
		}
		// Three copies are taken as a kong in preference to a pung.
		if (opponentCounts[claimTile] == 3) {
			opponentMeldedKongs[opponentMeldedKongCount++] = claimTile;
			removeOpponentTile(claimTile);
			removeOpponentTile(claimTile);
			removeOpponentTile(claimTile);
			discardUnclaimed[discardCount - 1] = false;
			afterClaim = true;
			return false;
		}
		if (opponentCounts[claimTile] == 2) {
			opponentPungs[opponentPungCount++] = claimTile;
			removeOpponentTile(claimTile);
			removeOpponentTile(claimTile);

			discardUnclaimed[discardCount - 1] = false;
		} else {
			// Runs are tried with the discard as the lowest, highest, then middle tile, and only
			// the first that fits is taken. Example: discard 12 with 13 and 14 held records the
			// run as 12.
			if (claimTile >= 27)
				return false;
			if ((claimTile % 9 < 7) && (opponentCounts[claimTile + 1] > 0)
					&& (opponentCounts[claimTile + 2] > 0)) {
				opponentSequences[opponentSequenceCount++] = claimTile;
				removeOpponentTile((byte) (claimTile + 1));
				removeOpponentTile((byte) (claimTile + 2));
				discardUnclaimed[discardCount - 1] = false;
			} else if ((claimTile % 9 > 1) && (opponentCounts[claimTile - 1] > 0)
					&& (opponentCounts[claimTile - 2] > 0)) {
				opponentSequences[opponentSequenceCount++] = (byte) (claimTile - 2);
				removeOpponentTile((byte) (claimTile - 1));
				removeOpponentTile((byte) (claimTile - 2));
				discardUnclaimed[discardCount - 1] = false;
			} else if ((claimTile % 9 > 0) && (claimTile % 9 < 8)
					&& (opponentCounts[claimTile - 1] > 0)
					&& (opponentCounts[claimTile + 1] > 0)) {
				opponentSequences[opponentSequenceCount++] = (byte) (claimTile - 1);
				removeOpponentTile((byte) (claimTile - 1));
				removeOpponentTile((byte) (claimTile + 1));
				discardUnclaimed[discardCount - 1] = false;
			} else {
				return false;
			}
		}

		return true;
	}

	/**
	 * Turns the first code in opponentHand with four copies into a concealed kong and returns true
	 * so processDraw draws a replacement, which afterClaim then flags as following a kong.
	 */
	boolean tryFormKong() {
		afterClaim = false;
		for (int i = 0; i < opponentHandSize; i++) {
			if (opponentCounts[opponentHand[i]] == 4) {
				byte tile = opponentHand[i];
				opponentConcealedKongs[opponentConcealedKongCount++] = tile;

				removeOpponentTile(tile);
				removeOpponentTile(tile);
				removeOpponentTile(tile);
				removeOpponentTile(tile);
				afterClaim = true;
				return true;
			}
		}
		return false;
	}

	/**
	 * A claimed pung or run skips drawing; otherwise tiles are drawn until one neither wins nor
	 * completes a kong. The game then ends if drawCount has reached 20, or the analyzer's chosen
	 * discard is recorded and phase 1 lets the player respond.
	 */
	void processDraw() {
		if (!tryClaimMeld()) {
			if (phase == 3) {
				return;
			}
			// loop true means drawing is finished; a kong leaves it false so another tile is
			// drawn.
			boolean loop = false;
			do {
				newTile = drawRandomTile();
				// The player's discard can no longer be claimed once the opponent draws.
				claimTile = -1;

				// The tile is counted before checkWin so the test sees the full hand, and is
				// inserted into opponentHand only afterwards.
				opponentCounts[newTile]++;

				byte flags = 0;
				// Same flag bits as the player's own-draw check, with 0x20 judged against the wall
				// and the player's hand.
				if (afterClaim)
					flags |= 0x10;
				if (drawCount == 20)
					flags |= 8;
				if ((newTile != -1) && (wallCounts[newTile] == 0)
						&& (handCounts[newTile] == 0))
					flags |= 0x20;
				if (analyzer.checkWin(opponentCounts, newTile, flags,
						opponentSequenceCount, opponentPungCount, opponentMeldedKongCount,
						opponentConcealedKongCount, opponentSequences, opponentPungs,
						opponentMeldedKongs, opponentConcealedKongs)) {
					insertOpponentTile(newTile);
					phase = 3;
					resultCode = 1;
					return;
				}

				// a drawn tile matching an exposed pung turns it into a kong
				int q = 0;
				while ((q < opponentPungCount) && (opponentPungs[q] != newTile))
					q++;
				if (q < opponentPungCount) {
					opponentMeldedKongs[opponentMeldedKongCount++] = newTile;
					// Undoes the count above, since the tile goes into the meld rather than into
					// opponentHand.
					opponentCounts[newTile]--;
					for (int w = q; w < opponentPungCount - 1; w++)
						opponentPungs[w] = opponentPungs[w + 1];
					opponentPungCount--;

					loop = false;
					afterClaim = true;
				} else {
					insertOpponentTile(newTile);

					loop = !tryFormKong();
				}
			} while (!loop);
		}

		if (phase == 3) {
			return;
		}
		// After 20 opponent discards the game ends with no winner before another discard is made.
		if (drawCount >= 20) {
			phase = 3;
			resultCode = -1;
			return;
		}

		byte choice;

		// chooseDiscard returns a code, and its slot is looked up so opponentHand stays in step with
		// opponentCounts.
		choice = analyzer.chooseDiscard(opponentCounts);
		byte slot = 0;
		while ((slot < opponentHandSize) && (opponentHand[slot] != choice))
			slot++;
		opponentCounts[choice]--;
		currentTile = choice;

		// The discard is stored at drawCount before the increment, so performAction's index
		// drawCount - 1 finds it.
		opponentDiscardUnclaimed[drawCount] = true;
		opponentDiscards[drawCount++] = choice;
		for (int j = slot; j < opponentHandSize - 1; j++)
			opponentHand[j] = opponentHand[j + 1];
		opponentHandSize--;

		phase = 1;
		return;
	}

	/**
	 * Gives the player a new drawn tile and selects it; the draw action calls it both for a normal
	 * turn and after a kong on a discard.
	 */
	private void drawSupplementTile() {
		drawnTile = drawRandomTile();
		handCounts[drawnTile]++;
		cursor = -1;

	}

	/**
	 * Stream layout: for each level 0..level there is a group count byte, then for each group an entry
	 * count byte followed by entries of (icon byte, string). Only that level is kept, and a read
	 * error leaves the menu partly built.
	 */
	public void loadLevelDialogs(MenuController menu, int level, DataInputStream input) {
		
		// Level 7 is read as level 5 when the saved game marks level 7 completed and the canvas
		// result is -1.
		if (level == 7 && midlet.canvas.state.gameData.completed[7]
				&& midlet.canvas.state.result == -1) {
			level = 5;
		}
		
		try {
			int j = 0, k = 0;
			// Eight level slots are allocated, and only levels up to level get arrays, leaving
			// higher ones null.
			menu.iconSets = new int[8][][];
			menu.labelSets = new String[8][][];
			// The stream is sequential, so every earlier level must be read through to reach the
			// requested one.
			for (j = 0; j < level+1; j++) {
				byte variantCount = input.readByte();
				menu.iconSets[j] = new int[variantCount][];
				menu.labelSets[j] = new String[variantCount][];
				for (k = 0; k < variantCount; k++) {
					byte pageCount = input.readByte();
					menu.iconSets[j][k] = new int[pageCount];
					menu.labelSets[j][k] = new String[pageCount];

					// only the requested level is kept; the others are skipped
					for (int l = 0; l < pageCount; l++) {
						if (j == level) {
							// readByte is signed, so icon values above 127 arrive as negative
							// ints.
							menu.iconSets[j][k][l] = input.readByte();
							menu.labelSets[j][k][l] = ServerSync.readString(input);
						} else {
							input.readByte();
							ServerSync.readString(input);
						}
					}
				}
			}
			input.close();
		} catch (Exception e) {
		}
	}
	
}
