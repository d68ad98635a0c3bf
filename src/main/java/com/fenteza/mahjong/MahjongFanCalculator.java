/*
 * Scores and advises on mahjong hands using rule tables loaded once into static fields. loadTables
 * reads fan names, scores, conflict lists and three rule tables from a binary stream, and it must
 * run before any scoring. checkWin rebuilds tile counts from the hand and the claimed melds, then
 * walks the sorted hand tiles recursively, splitting them into pongs, chows and pairs. It scores
 * each complete split with table-driven and hard-coded checks, keeps the best set of fan marks,
 * and then adds whole-hand and win-type fans. chooseDiscard reuses the same count arrays to pick a
 * discard and needs setRandom called first; all work arrays are instance fields, so calls on one
 * instance overwrite each other's state.
 */
package com.fenteza.mahjong;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

public class MahjongFanCalculator {
	/**
	 * Set by a complete split with one or seven pairs, and also by markFan whenever any fan is
	 * marked, so a special hand can win without a regular split.
	 */
	boolean won;
	// fanMarks：每个番型的标记，1为真，-1为假，0为没有影响到
	byte[] fanMarks = new byte[82];
	// 拆法中总番数最高者的标记
	byte[] bestMarks = new byte[82];
	/**
	 * Sum of fanScores over marks equal to 1 for the best split so far; it starts at 0, so a split
	 * scoring 0 never replaces bestMarks.
	 */
	int bestScore;
	/**
	 * Indexed by fan id 1 to 81; the loader leaves index 0 null.
	 */
	public static String[] fanNames;
	public static byte[] fanScores;
	/**
	 * Row f holds a count n at index 0 followed by n fan ids that are set to -1 whenever f is
	 * marked; rows are 20 bytes, so n fits at most 19.
	 */
	public static byte[][] fanConflicts;

	// 获取信息 handCounts：牌的基本数量;totalCounts：总数;...Melds：已经确定的顺子，刻子，对子，杠;tempMelds：临时的顺子，刻子
	byte[] handCounts = new byte[34];		// 手上的牌
	/**
	 * handCounts plus every tile of each claimed chow, pong and kong; the whole-hand checks read
	 * this array, not the split.
	 */
	byte[] totalCounts = new byte[34];		// 总的牌，包括已经确定的牌组
	byte chowCount;							// chow
	byte[] chowMelds = new byte[4];			// 顺子的首张牌
	byte pongCount;							// pong	
	byte[] pongMelds = new byte[4];			// 刻子
	byte meldedKongCount;           	
	byte[] meldedKongs = new byte[4];
	byte concealedKongCount;
	byte[] concealedKongs = new byte[4];
	/**
	 * Concealed kongs are left out, so a hand whose only set-aside melds are concealed kongs still
	 * counts as zero here.
	 */
	byte claimedMeldCount;					// 和牌前已吃碰杠的牌组数
	byte pairCount;							//	将
	/**
	 * Seven slots so that a seven-pairs split fits.
	 */
	byte[] pairTiles = new byte[7];			// 将
	/**
	 * The temp chow and pong arrays are used as stacks by the search: each push is undone after
	 * its recursive call returns.
	 */
	byte tempChowCount;				
	byte[] tempChows = new byte[4];			// 临时的顺子
	byte tempPongCount;
	byte[] tempPongs = new byte[4];			// 临时的刻子

	// 番型计算
	// Parameters
	byte[] handTiles = new byte[14];		// 手上的牌，逐张排列
	byte handSize;							// 手牌张数
	byte winTile;							// the win tile
	/**
	 * An odd value means the win tile is not yet in hand; value mod 8 selects a case in
	 * addWinTypeFans, and bits 8, 16 and 32 each add a further fan.
	 */
	byte winType;							// win type

	// resources
	static byte fanPatternCount;			// 番型计数
	/**
	 * Five-byte rows read by checkMeldFans: fan id, meld-kind bitmask, tile group, minimum meld
	 * count, and a group the first pair must be in (or -1).
	 */
	static byte[][] fanPatterns = new byte[100][5];
	static byte patternCount;
	/**
	 * Five-byte rows read by checkPatternFans: fan id, counts selector (0 for valueCounts,
	 * otherwise meldCounts), template type 1 to 3, number of values, and step between values.
	 */
	static byte[][] patternRules = new byte[100][5];
	static byte[][][] comboTemplates;
	/**
	 * Row v counts chows whose first tile has rank index v; column 0 is the total and columns 1 to
	 * 3 split it by suit (tile / 9 + 1).
	 */
	byte[][] valueCounts = new byte[9][4];
	/**
	 * Same layout as valueCounts for pongs and kongs; honour tiles (27 and up) are not counted.
	 */
	byte[][] meldCounts = new byte[9][4];
	static byte tileTypeRuleCount;
	/**
	 * Two-byte rows of fan id and group; the fan applies when every tile in totalCounts belongs to
	 * the group.
	 */
	static byte[][] tileTypeRules = new byte[20][2];

	// results
	public byte resultTileCount;
	/**
	 * Twenty slots cover the largest total of four kongs plus a pair, 18 tiles.
	 */
	public byte resultTiles[] = new byte[20];
	public byte fanResultCount;
	public byte fanResults[] = new byte[50];
	public int totalScore;
	
	/**
	 * searchWinPatterns scores a complete split only while this is true.
	 */
	private boolean calculating;
	private byte[] bestDiscards = new byte[14];
	private byte bestDiscardCount = 0;
	/**
	 * Tiles discarded along the current search path; pathLength is its depth.
	 */
	private byte[] pathTiles = new byte[14];
	private byte pathLength = 0;
	
	
	/**
	 * chooseDiscard calls nextInt on this generator directly, so it must be set first.
	 */
	public void setRandom(Random random) {
		this.random = random;
	}
	/**
	 * True while the win tile added by checkWin is not yet used in a meld or pair on the current
	 * path; any leaf reached while it is still true is rejected.
	 */
	private boolean winTileInjected;
	private Random random;
	
	// reused work arrays
	private byte[] suitPresence = new byte[3];
	private byte[] rankPresence = new byte[3];
	private boolean[] suitFlags = new boolean[3];
	private byte[][] suitRunCounts = new byte[3][4];
	/**
	 * Holds references to rows of valueCounts or meldCounts during checkPatternFans, not copies.
	 */
	private byte[][] groupTiles = new byte[9][];
	
	/**
	 * Linear scan over the loaded names; returns -1 when no name matches, and markFan ignores
	 * negative ids.
	 */
	static byte findFanIndex(String name) {
		for(byte index=0;index<82;index++) {
			if(MahjongFanCalculator.fanNames[index]!=null && MahjongFanCalculator.fanNames[index].equals(name)) {
				return index;
			}
		}
		return -1;
	}
	
	/**
	 * A signed length byte, then that many UTF-16 chars from readChar; -1 yields null and any
	 * other negative length yields an empty string.
	 */
	public static String readString(DataInputStream stream) throws IOException
	{
		byte length = stream.readByte();
		if(length==-1)
			return null;
		StringBuffer s = new StringBuffer();
		for(int i = 0;i<length;i++)
			s.append(stream.readChar());
		return s.toString();
	}
	
	/**
	 * Template sets index the suit columns 1 to 3 of the count tables: set 0 has three rows with
	 * all positions on one suit, set 1 the three pairs of distinct suits, and set 2 the six
	 * orderings of the three suits.
	 */
	public static void initTemplates()
	{
		MahjongFanCalculator.comboTemplates = new byte[3][][];
		MahjongFanCalculator.comboTemplates[0] = new byte[3][7];
		for (int i = 0; i < 3; i++)
			for (int j = 0; j < 7; j++)
				MahjongFanCalculator.comboTemplates[0][i][j] = (byte) (i + 1);
		MahjongFanCalculator.comboTemplates[1] = new byte[3][2];
		MahjongFanCalculator.comboTemplates[1][0][0] = 1;
		MahjongFanCalculator.comboTemplates[1][0][1] = 2;
		MahjongFanCalculator.comboTemplates[1][1][0] = 1;
		MahjongFanCalculator.comboTemplates[1][1][1] = 3;
		MahjongFanCalculator.comboTemplates[1][2][0] = 2;
		MahjongFanCalculator.comboTemplates[1][2][1] = 3;
		MahjongFanCalculator.comboTemplates[2] = new byte[6][3];
		// Runs over the 3 x 2 x 1 distinct orderings, so index ends at 6.
		int index = 0;
		for (int a = 1; a <= 3; a++)
			for (int b = 1; b <= 3; b++) {
				if (a == b)
					continue;
				for (int c = 1; c <= 3; c++) {
					if (c == a || c == b)
						continue;
					MahjongFanCalculator.comboTemplates[2][index][0] = (byte) a;
					MahjongFanCalculator.comboTemplates[2][index][1] = (byte) b;
					MahjongFanCalculator.comboTemplates[2][index][2] = (byte) c;
					index++;
				}
			}
	}
	
	/**
	 * Stream order: 81 name-and-score records, conflict records ended by a -1 id, then the meld,
	 * pattern and tile-type tables, each led by its row count.
	 */
	public static void loadTables(InputStream f) throws IOException
	{
		// Templates are built first so that they are ready before any rule that uses them is read.
		MahjongFanCalculator.initTemplates();
		int i;
		MahjongFanCalculator.fanNames = new String[82];
		MahjongFanCalculator.fanScores = new byte[82];
		MahjongFanCalculator.fanConflicts = new byte[82][20];
		DataInputStream dataInputStream = new DataInputStream(f);
		for (i = 1; i <= 81; i++) {
			MahjongFanCalculator.fanNames[i] = readString(dataInputStream);
			MahjongFanCalculator.fanScores[i] = dataInputStream.readByte();
		}
		byte index;
		while (true) {
			index = dataInputStream.readByte();
			if (index == -1)
				break;
			byte readByte = dataInputStream.readByte();
			// The count goes to slot 0 and readFully fills slots 1 to count with the conflicting
			// ids.
			fanConflicts[index][0] = readByte;
			dataInputStream.readFully(fanConflicts[index], 1, readByte);
		}
		// Counts are signed bytes, and rows are fixed width: five bytes for the first two tables
		// and two for the tile-type table.
		MahjongFanCalculator.fanPatternCount = dataInputStream.readByte();
		for (i = 0; i < MahjongFanCalculator.fanPatternCount; i++)
			dataInputStream.readFully(MahjongFanCalculator.fanPatterns[i]);
		MahjongFanCalculator.patternCount = dataInputStream.readByte();
		for (i = 0; i < MahjongFanCalculator.patternCount; i++)
			dataInputStream.readFully(MahjongFanCalculator.patternRules[i]);
		MahjongFanCalculator.tileTypeRuleCount = dataInputStream.readByte();
		for (i = 0; i < MahjongFanCalculator.tileTypeRuleCount; i++) {
			dataInputStream.readFully(MahjongFanCalculator.tileTypeRules[i]);
		}
	}
	
	/**
	 * hand holds a count for each of the 34 tile ids; the returned tile is one of the candidates
	 * in bestDiscards, chosen at random.
	 */
	public byte chooseDiscard(byte hand[])
	{
		handSize = 0;
		
		for(byte i = 0;i<34;i++)
		{
			totalCounts[i] = handCounts[i] = hand[i];
			for(int j=0;j<handCounts[i];j++)
				handTiles[handSize++] = i;
		}
		
		pairCount = 0;
		bestDiscardCount = 0;
		for(int i =0;i<handSize;i++)
		{
			// A single copy with no same-suit neighbour on either side is a candidate; honours (27
			// and up) have no neighbours. For example, one 1m (tile 0) with no tile 1 passes,
			// because rank 0 skips the left check.
			byte tile = handTiles[i];
			// an isolated single tile without neighbours is a good discard
			if(handCounts[tile]!=0 && handCounts[tile]<2
					&& (tile>=27 || (tile%9<=0 || handCounts[tile-1]<=0))
					&& (tile>=27 || (tile%9>=8 || handCounts[tile+1]<=0)))
				bestDiscards[bestDiscardCount++] = tile;
		}
		
		// Without isolated singles, the search sets bestDiscards to the shortest list of discards
		// that leaves only melds and one pair.
		if(bestDiscardCount==0)
		{
			// no good discard available, find the best discard
			pathLength = 0;
			searchDiscards(0,handSize);
		}
		
		// select randomly
		int index = Math.abs(random.nextInt())%bestDiscardCount;
		return bestDiscards[index];
	}
	
	/**
	 * hand excludes the claimed melds, which arrive as first-tile arrays with their counts; the
	 * return value is won, and when it is true resultTiles, fanResults and totalScore are filled.
	 */
	public boolean checkWin(byte hand[],byte winTile,byte winType,byte chowCount,byte pongCount,byte meldedKongCount,byte concealedKongCount,byte chows[],byte pongs[],byte meldedKongs[],byte concealedKongs[])
	{
		calculating = true;

		handSize = 0;
		won = false;
		resultTileCount = 0;
		fanResultCount = 0;

		// Construct the whole structure of hand from input
		this.winTile = winTile;
		this.winType = winType;
		for(byte i = 0;i<34;i++)
			totalCounts[i] = handCounts[i] = hand[i];
		// an odd win type means the win tile is not in the hand yet, so add it
		if(this.winType%2==1)
		{
			handCounts[this.winTile]++;
			totalCounts[this.winTile]++;
			winTileInjected = true;
		}
		else
			winTileInjected = false;
		for(byte i = 0;i<34;i++)
		{
			for(int j=0;j<handCounts[i];j++)
				handTiles[handSize++] = i;
		}
		for (int i = 0; i < 82; i++)
			fanMarks[i] = bestMarks[i] = 0;
		bestScore = 0;
		claimedMeldCount = (byte) (chowCount + pongCount + meldedKongCount);
		this.chowCount = chowCount;
		for(byte i = 0;i<chowCount;i++)
		{
			chowMelds[i] = chows[i];
			// A chow is stored by its first tile, so a chow at 3 adds one each to tiles 3, 4 and
			// 5.
			totalCounts[chows[i]]++;
			totalCounts[chows[i]+1]++;
			totalCounts[chows[i]+2]++;
		}
		this.pongCount = pongCount;
		for(byte i = 0;i<pongCount;i++)
		{
			pongMelds[i] = pongs[i];
			totalCounts[pongs[i]] += 3;
		}
		this.meldedKongCount = meldedKongCount;
		for(byte i = 0;i<meldedKongCount;i++)
		{
			this.meldedKongs[i] = meldedKongs[i];
			totalCounts[meldedKongs[i]] += 4;
		}
		this.concealedKongCount = concealedKongCount;
		for(byte i = 0;i<concealedKongCount;i++)
		{
			this.concealedKongs[i] = concealedKongs[i];
			totalCounts[concealedKongs[i]] += 4;
		}

		pairCount = 0;
		tempChowCount = 0;
		won = false;
		// start from the tile under the index 0
		searchWinPatterns( 0, handSize);
		// The best split's marks become the base onto which the whole-hand and win-type fans are
		// added.
		System.arraycopy(bestMarks, 0, fanMarks, 0, 82);
		// Runs on totalCounts whatever the split, so a special hand can set won through markFan
		// even when no regular split exists.
		checkSpecialHands();

		if (won) {
			addWinTypeFans(winType);
			buildResult();
		}

		return won;
	}
	
	/**
	 * Lists every tile of totalCounts in ascending order and every fan marked 1 with its score;
	 * when none is marked, "无番和" is marked through markFan so its conflicts apply too.
	 */
	private void buildResult() {
		int i;
		resultTileCount = 0;
		for (i = 0; i < 34; i++) {
			for (int j = 0; j < totalCounts[i]; j++)
				this.resultTiles[resultTileCount++] = (byte) i;
		}
		fanResultCount = 0;
		totalScore = 0;
		for (i = 1; i < 82; i++) {
			if (fanMarks[i] == 1) {
				this.fanResults[fanResultCount++] = (byte) i;
				totalScore += fanScores[i];
			}
		}
		if (fanResultCount == 0) {
			byte noFan = findFanIndex("无番和");
			markFan(noFan);
			this.fanResults[fanResultCount++] = (byte) noFan;
			totalScore += fanScores[noFan];
		}
	}
	
	// recursion used to find the fewest discards that leave only melds and one pair
	void searchDiscards(int index, int handLeft)
	{
		// Terminate if no tiles left.
		if (handLeft == 0) {
			// A leaf keeps the path only if it is the first one found or shorter than the best so
			// far.
			if(bestDiscardCount==0 || bestDiscardCount>pathLength)
			{
				bestDiscardCount = pathLength;
				for(int i=0;i<pathLength;i++)
					bestDiscards[i] = pathTiles[i];
			}
			return;
		}
		
		// If there are tiles left in hand, handle them.
		if (handCounts[handTiles[index]] > 0) {
			// Check for pong.
			byte tile = handTiles[index];
			// A pong is tried only when exactly three copies remain.
			if (handCounts[tile] == 3 && handLeft >= 3) {
				handCounts[tile] -= 3;
				searchDiscards( index + 3, handLeft - 3);
				handCounts[tile] += 3;
			}

			// Check for pair.
			if (handCounts[tile] >= 2 && handLeft >= 2) {
				// At most one pair per path, since a result must be melds plus one pair.
				if(pairCount==0)
				{
					// only one pair is searched
					pairTiles[pairCount++] = (byte)tile;
					handCounts[tile] -= 2;
					searchDiscards( index + 2, handLeft - 2);
					handCounts[tile] += 2;
					pairCount--;
				}
			}

			// Check for chow.
			if (tile < 27 && tile % 9 <= 6 && handCounts[tile + 1] > 0
					&& handCounts[tile + 2] > 0 && handLeft >= 3) {
				handCounts[tile]--;
				handCounts[tile + 1]--;
				handCounts[tile + 2]--;

				// Only index advances by one; the copies of tile + 1 and tile + 2 used here are
				// skipped later by the else branch because their counts drop.
				searchDiscards( index + 1, handLeft - 3);
				// put them back to handCounts
				handCounts[tile]++;
				handCounts[tile + 1]++;
				handCounts[tile + 2]++;
			}
			
			// discard
			pathTiles[pathLength++] = tile;
			handCounts[tile]--;
			// Prunes any path already as long as the best list.
			if(bestDiscardCount==0 || bestDiscardCount>pathLength)
				searchDiscards( index + 1, handLeft - 1);
			handCounts[tile]++;
			pathLength--;
			
		} else {

			// Skip unused tiles.
			if (handCounts[handTiles[index]] != 0) {
				// This branch is reached only with a count at most zero; a negative count ends the
				// path.
				return;
			}

			index++;
			while (index < handSize && handCounts[handTiles[index]] == 0) {
				index++;
			}

			// No need to continue if there is no tile left
			if (index < handSize) {
				searchDiscards( index, handLeft);
			}
		}
	}

	// recursion used to find the winning patterns and try every posibility to find the highest win score
	void searchWinPatterns(int index, int handLeft) {
		// Terminate if no tiles left.
		if (handLeft == 0) {
			// Start searching for score in the leaf
			if (winTileInjected)
				return;
			// A split is scored on freshly cleared marks, and its total replaces bestScore only
			// when strictly higher, so on a tie the first split found is kept.
			if(pairCount==1 || pairCount==7)
			{
				won = true;
				if(calculating) {
					// each split is scored on fresh marks, and the best one is kept
					for (int i = 0; i < 82; i++)
						fanMarks[i] = 0;
					scoreFans();
					int score = 0;
					for (int i = 1; i < 82; i++)
						if (fanMarks[i] == 1)
							score += fanScores[i];
					if (score > bestScore) {
						bestScore = score;
						System.arraycopy(fanMarks, 0, bestMarks, 0, 82);
					}
				}
			}
			return;
		}

		// If there are tiles left in hand, handle them.
		if (handCounts[handTiles[index]] > 0) {
			// Check for pong.
			int tile = handTiles[index];

			if(winTileInjected)
			{
				// handTiles is ascending and a group starting at tile covers at most tile + 2, so
				// once tile is 3 or more above winTile the injected copy can no longer be placed.
				// For example, winTile 4 stops the path at tile 7.
				int i = tile - winTile;
				if(i>=3)
					return;
			}
			if (handCounts[tile] == 3 && handLeft >= 3) {
				// 含和牌的刻子算作已确定的刻子
				if(winTileInjected && winTile == tile) {
					winTileInjected = false;
					pongMelds[pongCount++] = (byte)tile;
					handCounts[tile] -= 3;
					searchWinPatterns(index + 3, handLeft - 3);
					handCounts[tile] += 3;
					pongCount--;
					winTileInjected = true;
				}
				tempPongs[tempPongCount++] = (byte)tile;
				handCounts[tile] -= 3;
				searchWinPatterns(index + 3, handLeft - 3);
				handCounts[tile] += 3;
				tempPongCount--;
			}

			// Check for pair.
			if (handCounts[tile] >= 2 && handLeft >= 2) {
				// As with the pong, a pair of the win tile is tried first with the flag cleared,
				// then as an ordinary pair.
				if(winTileInjected && winTile == tile) {
					winTileInjected = false;
					pairTiles[pairCount++] = (byte)tile;
					handCounts[tile] -= 2;
					searchWinPatterns(index + 2, handLeft - 2);
					handCounts[tile] += 2;
					pairCount--;
					winTileInjected = true;
				}
				pairTiles[pairCount++] = (byte)tile;
				handCounts[tile] -= 2;

				searchWinPatterns(index + 2, handLeft - 2);
				handCounts[tile] += 2;
				pairCount--;
			}

			// Check for chow.
			if (tile < 27 && tile % 9 <= 6 && handCounts[tile + 1] > 0
					&& handCounts[tile + 2] > 0 && handLeft >= 3) {
				// 含和牌的顺子：和牌已用上，仍算作手中的顺子
				if(winTileInjected) {
					// The chow covers the win tile when winTile - tile is 0 to 2; for example, a
					// chow at 3 covers a winTile of 5.
					int i = winTile - tile;
					if(i>=0 && i<=2) {
						tempChows[tempChowCount++] = (byte)tile;
						winTileInjected = false;
						handCounts[tile]--;
						handCounts[tile + 1]--;
						handCounts[tile + 2]--;

						searchWinPatterns( index + 1, handLeft - 3);
						handCounts[tile]++;
						handCounts[tile + 1]++;
						handCounts[tile + 2]++;
						tempChowCount--;
						winTileInjected = true;
					}
				}
				tempChows[tempChowCount++] = (byte)tile;
				handCounts[tile]--;
				handCounts[tile + 1]--;
				handCounts[tile + 2]--;

				searchWinPatterns( index + 1, handLeft - 3);
				handCounts[tile]++;
				handCounts[tile + 1]++;
				handCounts[tile + 2]++;
				
				tempChowCount--;
			}
		} else {

			// Skip unused tiles.
			if (handCounts[handTiles[index]] != 0) {
				return;
			}

			index++;
			while (index < handSize && handCounts[handTiles[index]] == 0) {
				index++;
			}

			// No need to continue if there is no tile left
			if (index < handSize) {
				searchWinPatterns(index, handLeft);
			}
		}
	}
	
	// add fan based on win type
	void addWinTypeFans(byte myWinType)
	{	
		switch(myWinType%8)
		{
		case 0:
			// 自摸
			addFan("自摸");
			break;
		case 3:// 海底捞月
			addFan("海底捞月");
			break;
		case 5:// 抢杠和
			addFan("抢杠和");
			break;
		}
    	if((myWinType & 8)>0)
    		addFan("妙手回春");
    	if((myWinType & 16)>0)
    		addFan("杠上开花");
    	if((myWinType & 32)>0)
    		addFan("和绝张");
	}

	// 特殊牌型
	void checkSpecialHands()
	{
		// 国士无双
		boolean allPresent = true, isThirteenOrphans = false;
		int thirteenOrphansCounts = 0;
		for (int i = 0;i<34;i++)
		{
			// Group 26 is the six suit ranks 1 and 9 plus the seven honours, 13 ids, so the hand
			// must hold each at least once and 14 tiles in total, meaning exactly one duplicate.
			if(this.isInTileGroup((byte) 26, (byte) i))
			{
				if(totalCounts[i]==0)
				{
					// this tile is missing in hand, cannot form the hand
					allPresent = false;
					break;
				}
				else
					thirteenOrphansCounts+=totalCounts[i];
			}
		}
		isThirteenOrphans = allPresent && thirteenOrphansCounts==14;
		if (isThirteenOrphans)
			addFan("国士无双");
		
		// 全不靠 / 七星不靠
		boolean hasPair = false;
		int honorCount = 0;
		// Stops at the first pair, so honorCount is complete only when no tile appears twice.
		for (int i = 0;i<34;i++)
		{
			if (totalCounts[i] >= 2)
			{
				hasPair = true;
				break;
			}
			if (i >= 27)
				honorCount += totalCounts[i];
		}
		if (!hasPair) {
			for (int i = 0; i < 3; i++)
				suitPresence[i] = rankPresence[i] = 0;
			// Each suit's ranks split into three classes (offsets 0, 1 and 2 of j, j+3, j+6);
			// suitPresence counts classes seen in a suit and rankPresence counts suits using a
			// class.
			for (int i = 0; i < 3; i++) {
				int j = i * 9;
				// 147, 258, 369 of each suit
				if (totalCounts[j] > 0 || totalCounts[j + 3] > 0
						|| totalCounts[j + 6] > 0) {
					suitPresence[i]++;
					rankPresence[0]++;
				}
				if (totalCounts[j + 1] > 0 || totalCounts[j + 4] > 0
						|| totalCounts[j + 7] > 0) {
					suitPresence[i]++;
					rankPresence[1]++;
				}
				if (totalCounts[j + 2] > 0 || totalCounts[j + 5] > 0
						|| totalCounts[j + 8] > 0) {
					suitPresence[i]++;
					rankPresence[2]++;
				}
			}
			// Each suit may use at most one class and each class at most one suit; for example, 1m
			// 4m 7m with 2p 5p and 3s 9s passes.
			boolean isFull = suitPresence[0] < 2 && suitPresence[1] < 2
					&& suitPresence[2] < 2 && rankPresence[0] < 2
					&& rankPresence[1] < 2 && rankPresence[2] < 2;

			if (isFull) {
				// Seven honour tiles with no pairs means each of the seven honours appears once.
				if(honorCount == 7)
					addFan("七星不靠");
				else
					addFan("全不靠");
			}
		}
	}
	
	// 其他番型
	void checkBonusFans()
	{
		// 单钓将
		if (winTile == pairTiles[0])
			addFan("单钓将");
		
		// 全求人
		if (tempChowCount == 0 && tempPongCount == 0 && concealedKongCount == 0
				&& winType % 2 == 1 && pairCount==1 && winTile == pairTiles[0])
			addFan("全求人");
		
		// 不求人 / 门前清
		if (claimedMeldCount == 0) {
			if (winType % 2 == 0)
				addFan("不求人");
			else
				addFan("门前清");
		}
		
		// 四归一
		for (int i = 0; i < 34; i++)
		{
			// Four copies in total that are not a claimed or concealed kong mark the fan once,
			// then the scan stops.
			if (totalCounts[i] == 4) {
				// the four tiles must not form a kong
				boolean ok = true;
				for (int j = 0; j < meldedKongCount; j++) {
					if (meldedKongs[j] == i) {
						ok = false;
						break;
					}
				}
				if (ok) {
					for (int j = 0; j < concealedKongCount; j++) {
						if (concealedKongs[j] == i) {
							ok = false;
							break;
						}
					}
				}
				if (ok) {
					addFan("四归一");
					break;
				}
			}
		}
		
		// 九莲宝灯
		for (int i = 0; i < 27; i += 9)
		{
			// Checked per suit: ranks 1 and 9 at least three times each, and ranks 2 to 8 at least
			// once.
			if (totalCounts[i + 0] >= 3 && totalCounts[i + 1] >= 1
					&& totalCounts[i + 2] >= 1 && totalCounts[i + 3] >= 1
					&& totalCounts[i + 4] >= 1 && totalCounts[i + 5] >= 1
					&& totalCounts[i + 6] >= 1 && totalCounts[i + 7] >= 1
					&& totalCounts[i + 8] >= 3)
				addFan("九莲宝灯");
		}
		
		// 全带五 
		if (pairTiles[0] < 27 && pairTiles[0] % 9 == 4) {
			// Chows starting at rank index 2, 3 or 4 all contain rank index 4; with pongs of that
			// rank and the pair, the total must be 5. For example, four chows at rank 3 plus one
			// pair give 4 + 0 + 1 = 5.
			if(valueCounts[2][0] + valueCounts[3][0] + valueCounts[4][0]
					+ meldCounts[4][0]+pairCount == 5) {
				addFan("全带五");
			}
		}
		
		// 一色双龙会
		for (int i = 0; i < 3; i++) {
			// Needs two chows at rank index 0 and two at rank index 6 in suit i, with the pair on
			// rank index 4 of the same suit.
			if (valueCounts[0][i + 1] >= 2 && valueCounts[6][i + 1] >= 2
					&& pairTiles[0] == (byte) (i * 9 + 4)) {
				addFan("一色双龙会");
				break;
			}
		}
		
		// 三色双龙会
		if (pairCount == 1 && pairTiles[0] < 27
				&& pairTiles[0] % 9 == 4) {
			for (int i = 0; i < 3; i++)
				suitFlags[i] = false;
			// A suit qualifies with equal, nonzero counts of rank-0 and rank-6 chows; the pair's
			// suit qualifies on its own, and all three suits must qualify.
			for (int i = 1; i <= 3; i++)
				if (valueCounts[0][i] > 0 && valueCounts[0][i] == valueCounts[6][i])
					suitFlags[i - 1] = true;
			suitFlags[pairTiles[0] / 9] = true;
			if (suitFlags[0] && suitFlags[1] && suitFlags[2]) {
				addFan("三色双龙会");
			}
		}
		
		// 坎张
		if (winTile < 27) {
			if (winTile % 9 > 0 && winTile % 9 < 8) {
				boolean kan = false;
				// The win tile must sit in the middle of some hand chow (one starting at winTile -
				// 1), and no hand chow may start or end on it, because then it could be read as an
				// end.
				for (int i = 0; i < tempChowCount; i++) {
					if (tempChows[i] == winTile - 1)// HasWinTile
						kan = true;
					else if (tempChows[i] == winTile - 2
							|| tempChows[i] == winTile) {
						kan = false;
						break;
					}
				}
				if (kan)
					addFan("坎张");
			}
		}
	    //边张
		if (winTile < 27 && (winTile % 9 == 2 || winTile % 9 == 6)) {
			boolean bian = false;
			for (int i = 0; i < tempChowCount; i++) {
				// Rank index 2 must close a chow starting at rank 0, or rank index 6 must open a
				// chow at ranks 6 to 8; a hand chow with the win tile at its other end cancels the
				// fan.
				if ((winTile % 9 == 2 && tempChows[i] == winTile - 2)
						|| (winTile % 9 == 6 && tempChows[i] == winTile))
					bian = true;
				else if ((winTile % 9 == 2 && tempChows[i] == winTile)
						|| (winTile % 9 == 6 && tempChows[i] == winTile - 2)) {
					bian = false;
					break;
				}
			}
			if (bian)
				addFan("边张");
		}
		
		// 五门齐
		boolean wuMenQi = true;
		// All three suits must appear, then at least one of tiles 27 to 30 and at least one of 31
		// to 33.
		for (int i = 0; i < 3; i++)
		{
			boolean hasOne = false;
			for (int j = 0; j < 9; j++) {
				if (totalCounts[i * 9 + j] > 0) {
					hasOne = true;
					break;
				}
			}

			if (!hasOne) {
				wuMenQi = false;
				break;
			}
		}
		if (wuMenQi)
		{
			int s0 = totalCounts[27];
			s0 += totalCounts[28];
			s0 += totalCounts[29];
			s0 += totalCounts[30];
			if(s0>0)
			{
				int s1 = totalCounts[31];
				s1 += totalCounts[32];
				s1 += totalCounts[33];
				if(s1>0)
					addFan("五门齐");
			}
		}
		
		// 组合龙
		for (int i = 0; i < 3; i++)
		{
			int j = i * 9;
			// Column 0 counts complete classes in the suit; columns 1 to 3 flag which of the
			// classes at offsets 0, 1 and 2 is complete.
			suitRunCounts[i][0] = suitRunCounts[i][1] = suitRunCounts[i][2] = suitRunCounts[i][3] = 0;
			// using 147
			if (totalCounts[j] > 0 && totalCounts[j + 3] > 0
					&& totalCounts[j + 6] > 0) {
				suitRunCounts[i][0]++;
				suitRunCounts[i][1] = 1;
			}
			// using 258
			if (totalCounts[j + 1] > 0 && totalCounts[j + 4] > 0
					&& totalCounts[j + 7] > 0) {
				suitRunCounts[i][0]++;
				suitRunCounts[i][2] = 1;
			}
			// using 369
			if (totalCounts[j + 2] > 0 && totalCounts[j + 5] > 0
					&& totalCounts[j + 8] > 0) {
				suitRunCounts[i][0]++;
				suitRunCounts[i][3] = 1;
			}
		}
		byte[][] combTemplates = MahjongFanCalculator.comboTemplates[2];
		// The six orderings make each suit use a different class; for example, 1m4m7m, 2p5p8p and
		// 3s6s9s match the ordering (1, 2, 3).
		for (int i = 0; i < 6; i++)
		{
			boolean okay = true;
			for (int j = 0; j < 3; j++)
			{
				if (suitRunCounts[j][combTemplates[i][j]] == 0) {
					okay = false;
					break;
				}
			}
			if (okay) {
				addFan("组合龙");
				break;
			}
		}
		
		// 全带幺
		if(valueCounts[0][0]+valueCounts[6][0]
						+meldCounts[0][0]+meldCounts[8][0]==4) {
			// the pair must be a terminal too
			if(isInTileGroup((byte)8 , pairTiles[0]))
				addFan("全带幺");
		}

		// 连七对
		if(pairCount==7) {
			// The search fills pairTiles in ascending order; a start rank of at most 2 keeps
			// pairTiles[0] + 6 within the same suit, so a start at 2 needs ranks 2 to 8.
			if(pairTiles[6] < 27 && pairTiles[0] % 9 <= 2 &&
					pairTiles[1]==pairTiles[0]+1 &&
					pairTiles[2]==pairTiles[0]+2 &&
					pairTiles[3]==pairTiles[0]+3 &&
					pairTiles[4]==pairTiles[0]+4 &&
					pairTiles[5]==pairTiles[0]+5 &&
					pairTiles[6]==pairTiles[0]+6 )
				addFan("连七对");
		}
	}
	
	// 番计算器
	void scoreFans()
	{
		checkMeldFans();
		checkPatternFans();
		checkBonusFans();
		checkTileTypeFans();
	}

	// 检测某个牌是否在一个牌组中存在
	boolean isInTileGroup(byte group, byte tile) {
		switch (group) {
		case 0:
			return tile >= 0;
		case 1:
			return tile >= 0 && tile < 9;// m
		case 2:
			return tile >= 9 && tile < 18;// p
		case 3:
			return tile >= 18 && tile < 27;// s
		case 4:
			return tile >= 0 && tile < 27;// 序数牌
		case 5:
			return tile >= 27 && tile < 31;// 风
		case 6:
			return tile >= 31 && tile < 34;// jian
		case 7:
			return tile >= 27 && tile < 34;// 东南西北中发白，字牌
		case 8:
			return tile == 0 || tile == 8 || tile == 9 || tile == 17
					|| tile == 18 || tile == 26;// 幺九
		case 9:
			return tile >= 0 && tile < 27 && tile % 9 % 2 == 1;
		case 10:
			return tile >= 0 && tile < 27 && tile % 9 >= 6;
		case 11:
			return tile >= 0 && tile < 27 && tile % 9 >= 3 && tile % 9 <= 5;// (4,5,6)
		case 12:
			return tile >= 0 && tile < 27 && tile % 9 >= 0 && tile % 9 <= 2;
		case 13:
			return tile >= 0 && tile < 27 && tile % 9 == 4;// 5序数牌
		case 14:
			return tile >= 0 && tile < 27 && tile % 9 >= 5;
		case 15:
			return tile >= 0 && tile < 27 && tile % 9 < 4;
		case 16:
			return tile >= 18 && tile <= 22 || tile == 25 || tile == 26
					|| tile == 10 || tile == 12 || tile == 13 || tile == 14
					|| tile == 16 || tile == 17 || tile == 33;
		case 17:
			return tile == 10 || tile == 11 || tile == 12 || tile == 14
					|| tile == 16 || tile == 32;
		case 18:
			// Tiles 27 and up are already accepted by the first test, so tile % 9 only tests suit
			// ranks 1 and 9.
			return tile >= 27 && tile < 34 || tile % 9 == 0 || tile % 9 == 8;

		case 19:
			return isInTileGroup((byte) 1, tile)
					|| isInTileGroup((byte) 7, tile);
		case 20:
			return isInTileGroup((byte) 2, tile)
					|| isInTileGroup((byte) 7, tile);
		case 21:
			return isInTileGroup((byte) 3, tile)
					|| isInTileGroup((byte) 7, tile);
		case 22:
			return !isInTileGroup((byte) 18, tile);// without honour and 1&9
		case 23:
			return !isInTileGroup((byte) 1, tile);// without m
		case 24:
			return !isInTileGroup((byte) 2, tile);// without p
		case 25:
			return !isInTileGroup((byte) 3, tile);// without s
		case 26:
			return isInTileGroup((byte) 8, tile)
					|| isInTileGroup((byte) 7, tile);// with honour & 19
		}
		return false;
	}

	private void addFan(String string)
	{
		markFan(findFanIndex(string));
	}
	
	/**
	 * markFan does not check for an earlier -1, so addFan can set a conflicted fan back to 1;
	 * conflicts of the newly marked fan are always set to -1.
	 */
	private void markFan(byte fanId) {
		if (fanId < 0)
			return;
		won = true;
		fanMarks[fanId] = 1;
		byte conflicts = fanConflicts[fanId][0];
		for (int i = 1; i <= conflicts; i++) {
			fanMarks[fanConflicts[fanId][i]] = -1;
		}
	}
	
	// 'tile type' fans
	void checkTileTypeFans() {
		// A rule applies only if every tile present in totalCounts, melds included, is in its
		// group.
		for (int i = 0; i < MahjongFanCalculator.tileTypeRuleCount; i++) {
			byte fan = MahjongFanCalculator.tileTypeRules[i][0];
			byte group = MahjongFanCalculator.tileTypeRules[i][1];
			byte j;
			boolean ok = true;
			for (j = 0; j < 34; j++)
				if (totalCounts[j] > 0 && !isInTileGroup(group, j)) {
					ok = false;
					break;
				}
			if (ok) {
				markFan(fan);
			}
		}
		// Applied after all rules so that "清一色" always suppresses "混一色", whatever the rule order.
		if (fanMarks[findFanIndex("清一色")] == 1)
			fanMarks[findFanIndex("混一色")] = -1;
	}

	/**
	 * Claimed and hand melds are counted together. For example, a chow at 12 (rank index 3, suit
	 * column 2) adds one to valueCounts[3][0] and one to valueCounts[3][2].
	 */
	void countMelds() {
		for (int i = 0; i < 9; i++)
			for (int j = 0; j < 4; j++)
				meldCounts[i][j] = valueCounts[i][j] = 0;
		for (int i = 0; i < chowCount; i++) {
			byte x = chowMelds[i];
			valueCounts[x % 9][0]++;
			valueCounts[x % 9][x / 9 + 1]++;

		}
		for (int i = 0; i < tempChowCount; i++) {
			byte x = tempChows[i];
			valueCounts[x % 9][0]++;
			valueCounts[x % 9][x / 9 + 1]++;
		}
		for (int i = 0; i < pongCount; i++) {
			byte x = pongMelds[i];
			if (x < 27) {
				meldCounts[x % 9][0]++;
				meldCounts[x % 9][x / 9 + 1]++;
			}
		}
		for (int i = 0; i < tempPongCount; i++) {
			byte x = tempPongs[i];
			if (x < 27) {
				meldCounts[x % 9][0]++;
				meldCounts[x % 9][x / 9 + 1]++;
			}
		}
		for (int i = 0; i < meldedKongCount; i++) {
			byte x = meldedKongs[i];
			if (x < 27) {
				meldCounts[x % 9][0]++;
				meldCounts[x % 9][x / 9 + 1]++;
			}
		}
		for (int i = 0; i < concealedKongCount; i++) {
			byte x = concealedKongs[i];
			if (x < 27) {
				meldCounts[x % 9][0]++;
				meldCounts[x % 9][x / 9 + 1]++;
			}
		}
	}

	void checkPatternFans() {
		countMelds();
		// Rules for fans already set to -1 are skipped, and each rule marks its fan at most once,
		// at the first start value j that matches.
		for (int i = 0; i < MahjongFanCalculator.patternCount; i++) {
			byte fan = MahjongFanCalculator.patternRules[i][0];
			if (fan > 0 && fanMarks[fan] != -1) {
				byte group = MahjongFanCalculator.patternRules[i][1];
				byte type = MahjongFanCalculator.patternRules[i][2];
				byte tileCount = MahjongFanCalculator.patternRules[i][3];
				byte tileDistance = MahjongFanCalculator.patternRules[i][4];

				byte[][] counts = group == 0 ? valueCounts : meldCounts;
				for (int j = 0; j < 9; j++) {
					// Skips start values whose last value would pass rank index 8; for example,
					// three values with step 3 allow only j from 0 to 2.
					if(j + tileDistance * (tileCount - 1) >= 9) {
						continue;
					}
					boolean okay = true;
					byte counter = 0;
					for (int k = 0; k < tileCount; k++)
						if (counts[j + tileDistance * k][0] == 0) {
							okay = false;
							break;
						} else
							groupTiles[counter++] = counts[j + tileDistance * k];

					if (!okay)
						continue;

					// Special case for same groups
					if (tileDistance == 0 && type == 1) {
						if (groupTiles[0][1] < tileCount
								&& groupTiles[0][2] < tileCount
								&& groupTiles[0][3] < tileCount) {
							// no single suit has enough groups, go on to the next value
							continue;
						} else {// one suit only, that is golden
							markFan(fan);
							break;
						}
					}

					{// General case
						// A template row assigns a suit column to each value, and every assigned
						// cell must be nonzero; for example, three values with type 3 need them
						// spread over the three suits in some order.
						byte[][] templates = MahjongFanCalculator.comboTemplates[type - 1];
						boolean finallyok = false;
						for (int k = 0; k < templates.length; k++) {
							boolean localok = true;
							for (int l = 0; l < tileCount; l++) {
								if (groupTiles[l][templates[k][l]] == 0) {
									localok = false;
									break;
								}
							}
							if (localok) {
								finallyok = true;
								break;
							}
						}
						if(finallyok) {
							markFan(fan);
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Type bits select what is counted: 64 claimed pongs, 32 hand pongs, 16 melded kongs, 8
	 * concealed kongs, 4 claimed chows, 2 hand chows, 1 pairs. A chow counts only if all three of
	 * its tiles are in the group.
	 */
	void checkMeldFans() {
		for (int i = 0; i < MahjongFanCalculator.fanPatternCount; i++) {
			byte fan = MahjongFanCalculator.fanPatterns[i][0];
			if (fan > 0 && fanMarks[fan] != -1) {
				byte type = MahjongFanCalculator.fanPatterns[i][1];
				byte group = MahjongFanCalculator.fanPatterns[i][2];
				byte count = MahjongFanCalculator.fanPatterns[i][3];
				byte condGroup = MahjongFanCalculator.fanPatterns[i][4];
				byte melds = 0;
				if ((type & 64) > 0) {
					for (int j = 0; j < pongCount; j++) {
						if (isInTileGroup(group, pongMelds[j]))
							melds++;
					}
				}
				if ((type & 32) > 0) {
					for (int j = 0; j < tempPongCount; j++) {
						if (isInTileGroup(group, tempPongs[j]))
							melds++;
					}
				}
				if ((type & 16) > 0) {
					for (int j = 0; j < meldedKongCount; j++) {
						if (isInTileGroup(group, meldedKongs[j]))
							melds++;
					}
				}
				if ((type & 8) > 0) {
					for (int j = 0; j < concealedKongCount; j++) {
						if (isInTileGroup(group, concealedKongs[j]))
							melds++;
					}
				}
				if ((type & 4) > 0) {
					for (int j = 0; j < chowCount; j++) {
						if (isInTileGroup(group, chowMelds[j])
								&& isInTileGroup(group,
										(byte) (chowMelds[j] + 1))
								&& isInTileGroup(group,
										(byte) (chowMelds[j] + 2)))
							melds++;
					}
				}
				if ((type & 2) > 0) {
					for (int j = 0; j < tempChowCount; j++) {
						if (isInTileGroup(group, tempChows[j])
								&& isInTileGroup(group,
										(byte) (tempChows[j] + 1))
								&& isInTileGroup(group,
										(byte) (tempChows[j] + 2)))
							melds++;
					}
				}
				if ((type & 1) > 0) {
					for (int j = 0; j < pairCount; j++) {
						if (isInTileGroup(group, pairTiles[j]))
							melds++;
					}
				}
				// The fan needs at least count matching melds, plus the first pair in condGroup
				// unless condGroup is -1.
				if (melds >= count) {
					if (condGroup == -1
							|| isInTileGroup(condGroup, pairTiles[0])) {
						markFan(fan);
					}
				}
			}
		}
	}

}
