/*
 * Draws every screen of a 128x128 mahjong game on a Nokia full-screen canvas, and runs the startup
 * sequence and the paced turn animation. paint reads the static MenuController.state and hands off
 * to one draw method per screen. Menu screens are built from shared helpers (drawScrollList,
 * drawLevelMenu, drawDialog, drawSoftKeys), and the table screens are built from
 * drawGameBackground, which reads the counts and tile arrays of the MahjongTable model. Key
 * presses go to the controller and are followed by a repaint, while run and runTurn change state
 * and force synchronous paints with pauses between them. Several draw methods also write back into
 * the controller, clamping subCursor or setting locked and needsRedraw, so a paint can change
 * state.
 */
package com.fenteza.mahjong;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MahjongCanvas extends FullCanvas implements Runnable {
  /**
   * Controller instance holding cursors, scroll offsets, flags and saved game data. The screen
   * itself is chosen by the static MenuController.state, not by this field.
   */
  protected MenuController state;
  /**
   * Table model read by the game-table draw methods and advanced by runTurn. drawFanDetail and
   * drawPlayerStats overwrite its resultCode for the length of a paint.
   */
  protected MahjongTable model;
  protected static KMjMidlet midlet;
  public int selection = -1;
  /**
   * Table-tile faces indexed [code % 9][code / 9] by tileImage for the "userlay" and "enemylay"
   * modes. handTileImages below uses the same indexing for "userhand".
   */
  protected static Image[][] tileImages;
  protected static Image[][] handTileImages;
  protected Image logoImage = null;
  protected Image bgImage = null;
  protected Image cursorImage = null;
  protected static Image iconSheet;
  protected Image sceneBgImage = null;
  protected static Image enemyBackTile;
  protected static Image tileBackImage;
  protected static Image selfTileImage;
  protected static Image stackTileImage;
  /**
   * Solid fill behind the game table, painted first by drawGameBackground.
   */
  private static int bgColor = 0x20a000; // 桌子颜色
  private Image huImage = null;
  protected Image tableImage = null;
  public static int indexZero = 0;
  public static int indexTwo = 2;
  public static int indexFour = 4;
  public static int indexSix = 6;
  public static int indexEight = 8;
  public static int indexTen = 10;
  protected static Image splashImage;
  public static Font plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  public static Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);

  /**
   * Width of one full-width character in plainFont. It centres Chinese text and sets the
   * characters per line in drawFanDetail. Static initialisers run in textual order, so plainFont
   * above is already set when this is measured.
   */
  public static final int hanCharWidth = plainFont.stringWidth("的"); // 中文全角字符宽度
  public static final int fontHeight = plainFont.getHeight();
  public static boolean repaintPending = false;
  /**
   * Soft-key captions picked by index: 0 confirm, 1 back, 2 menu, 3 continue.
   */
  String buttonLabels[] = { "确认", "返回", "菜单", "继续" };
  protected Image sceneIcons[];
  public static int levelIconIndices[][] = { { 0, 1, 2, 9 }, { 0, 1, 2, 3 }, { 0, 1, 2, 4, 5 }, { 0, 1, 2, 6 },
      { 0, 1, 2, 7 }, { 0, 1, 2 }, { 0, 1, 2, 5, 8, 9 }, { 0, 1, 2, 5, 9, 10 } };
  Image moreArrow = null;
  Image woodenPanel = null;
  /**
   * Main menu rows. drawMainMenu repaints entry 1 in the light disabled colour while noSavedGame
   * is set.
   */
  public static String menuItems[] = { "新的旅途", "继续征程", "牌型浏览", "英雄榜单", "帮助信息", "小憩片刻" };
  /**
   * Each entry is one page of drawCardIntro, which wraps subCursor around this array. Some card
   * texts continue onto the following entry.
   */
  private static String[] cardDescriptions = {
      "天眼卡：在每一轮出牌前使用。可观察对手的牌。",
      "新桃卡：每一局开局发完牌后本方第一次出牌前使用。使用后该局双",
      "方重新摸牌。",
      "换日卡：开局发完牌后使用。选出不满意的三张牌，随机更换三张。",
      "平安卡：每一局开局发完牌后本方第一次出牌前使用。若该局失败，",
      "则损失珍珠数减半。对手获得的珍珠数减半。",
      "财神卡：每一局开局发完牌后本方第一次出牌前使用。若该局获胜，",
      "则获得珍珠数加倍。对手损失的珍珠数加倍。",
      "平安卡和财神卡在同一局中，若多次使用，只计一次效果。" };
  /**
   * Rows of drawSystemMenu. state.cursor indexes this array directly, so it must stay below its
   * length.
   */
  String[] systemMenuItems = { "保存进度", "读取存档", "我的状态", "卡片介绍", "退出游戏" };
  /**
   * Parallel to tileNames and paged by drawLevelDialog. Each entry is an index into sceneIcons, or
   * 99 when the page has no icon.
   */
  public int[] tileCodes;
  public String[] tileNames;
  // 卡片名称
  static String[] cardNames = { "天眼卡", "新桃卡", "换日卡", "平安卡", "财神卡" };
  // 场景名称
  public static String[] sceneNames = { "村口", "绿杨荫", "对局社", "悦来楼", "渔翁小屋", "枫树林", "聚闲庄" };
  boolean forcePaint = false;
  public static boolean paintEnabled = true;
  /**
   * While false, drawActionList returns at once and the action list is hidden. runTurn clears it
   * around its pauses and sets it again.
   */
  boolean animating = true;
  /**
   * While true, drawEnemyHand draws the opponent's tile faces instead of backs. flashRepaint sets
   * it only for one forced paint.
   */
  public boolean flipped = false;
  public boolean paused;
  /**
   * Result marker position set by flashRepaint from who won.
   */
  int resultX;
  int resultY;
  public static String helpMenuItems[] = { "游戏介绍", "操作说明", "开发小组", "关于" };
  /**
   * Pre-wrapped help pages of short lines. drawHelpText picks a group from the screen state: 40 to
   * 43 map to groups 0 to 3, 39 to group 4 and 13 to group 5. Each group has at least five lines,
   * which its scroll clamp relies on.
   */
  public static String helpTexts[][] = {
      {
          "星乐坊和月光堂携手",
          "打造，米奇和他的朋",
          "友们在中国的新冒险",
          "故事。没有血腥暴力",
          "的打斗场面，对战都",
          "在紧张温馨的麻将比",
          "赛中进行。能否尽快",
          "找到幕后的黑手，救",
          "出米妮？快来一试身",
          "手。您可以在“英雄",
          "榜单”中查看到本机",
          "上的最好成绩和来自",
          "各地的高手的水平。",
          "“本机擂主”显示本",
          "机历史记录中番数最",
          "高牌局的番数及和牌",
          "时的牌型组合。“各",
          "路豪杰”中“最激战",
          "局”显示各地高手上",
          "传成绩番数最高牌局",
          "的番数及和牌时的牌",
          "型组合。在“最快闯",
          "关”中可以看到通关",
          "所用牌局数最少的高",
          "手成绩。在游戏独具",
          "特色的“牌型浏览”",
          "中，您可以查看到国",
          "标80番的详细牌型说",
          "明。全景地图制作精", "良。" },
      {
          "左右下角的提示分别",
          "对应左右软健功能，",
          "方向键移动光标。打",
          "牌过程中：方向键选",
          "择要操作的牌；在可",
          "以吃、碰、杠、和的",
          "时候会弹出操作选项",
          "，上下方向键进行选", "择；按5确定。  " },
      {
          "开发小组",
          "产品策划：",
          "周子安、孙木、",
          "林可风",
          "程序设计：",
          "许达、郑远航、",
          "方舟",
          "美术设计：",
          "冯石、韩文哲、",
          "曹晴、胡海鹏、",
          "叶平" },
      {
          "星乐坊",
          "中国手机娱乐",
          "先锋门户",
          "www.xingle.example ",
          "客服电话",
          "010-55501234",
          "service@",
          "xingle.example" },
      {
          "米奇米妮和朋友在中",
          "国继续他们快乐的麻",
          "将之旅……",
          "感谢您使用星乐坊的",
          "产品！在观看排行榜",
          "的时候，您的成绩将",
          "自动上传。" },
      {
          "米奇和米妮沉迷于中",
          "国的美丽风光，前往",
          "一个小山村旅游。这",
          "个小山村不仅风景如",
          "画，而且另有神秘之",
          "处。但在即将到达山",
          "村的时候，米妮突然",
          "失踪了。于是米奇踏",
          "上了寻找米妮揭开谜",
          "底的漫长的路途……" } };

  /**
   * Copies the width x height region at (x, y) of sourceImage into a new image. It draws the whole
   * source shifted by (-x, -y), so only that region lands inside the new bounds. The new image is
   * created with ARGB 0, so pixels the source leaves transparent stay transparent.
   */
  public static final Image cropImage(int width, int height, Image sourceImage, int x, int y) {
    Image resultImage = DirectUtils.createImage(width, height, 0);
    Graphics g = resultImage.getGraphics();

    g.drawImage(sourceImage, -x, -y,
        Graphics.LEFT | Graphics.TOP);
    return resultImage;
  }

  /**
   * Loads the scroll arrow and the dialog corner panel used by drawScrollList, drawLevelDialog,
   * drawHelpText and drawDialog. A failure is only printed, and any image not loaded by then stays
   * null.
   */
  public void loadBaseImages() {
    try {
      moreArrow = Image.createImage("/res/marks.png");
      woodenPanel = Image.createImage("/res/woodens.png");
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Draws a centred status band. MIDP setColor ignores the high byte, so the first fill is plain
   * grey. The text x comes from seven full-width characters, e.g. hanCharWidth 12 gives (128 - 84)
   * / 2 = 22.
   */
  void drawLoading(Graphics g) {
    g.setColor(0x80808080);
    g.fillRect(0, 0, 128, 128);
    g.setColor(0x0000ff);
    g.fillRect(0, (128 - fontHeight - 2) / 2, 128, fontHeight + 4);
    g.setColor(0xffff00);
    g.drawString("联网中，请稍候", (128 - 7 * hanCharWidth) / 2, (128 - fontHeight) / 2, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Font and clip are reset on every paint because helpers such as drawRound, drawResultTable and
   * drawHelpText change them. States without a case paint nothing.
   */
  public void paint(Graphics g) {
    g.setFont(plainFont);
    g.setClip(0, 0, 128, 128);
    switch (MenuController.state) {
    // Error screen, entered when run catches an exception during startup.
    case -1:
      g.setColor(0);
      g.fillRect(0, 0, 128, 128);
      g.setColor(0xffffff);
      g.drawString("退出", 128, 128, Graphics.BOTTOM
          | Graphics.RIGHT);
      g.setColor(0xff0000);
      g.drawString("资源载入失败", 64, (128 - fontHeight) / 2, Graphics.TOP | Graphics.HCENTER);
      g.drawString("请重新启动程序", 64, (128 + fontHeight) / 2, Graphics.TOP | Graphics.HCENTER);
      break;
    // The logo is read from the resource on each paint and released at once, so no image is kept
    // between frames. If loading fails, the screen stays white.
    case 1:
      g.setColor(0xffffff);
      g.fillRect(0, 0, 128, 128);
      try {
        logoImage = Image
            .createImage("/res/Logo_a.png");
        g.drawImage(logoImage, 64, 64, Graphics.VCENTER | Graphics.HCENTER);
        logoImage = null;
      } catch (Exception e) {
        e.printStackTrace();
      }
      break;
    case 3:
      // The splash image is loaded per paint and released like the logo. The prompt asks for any
      // key.
      try {
        splashImage = Image
            .createImage("/res/splash.png");
        g.drawImage(splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.setColor(0x663300);
        g.drawString("请按任意键继续", 64, 5, Graphics.TOP | Graphics.HCENTER);
        splashImage = null;
      } catch (Exception e) {
        e.printStackTrace();
      }
      break;
    case 4:
      drawMainMenu(g);
      break;
    case 5:
      drawSceneList(g);
      break;
    case 6:
      drawFanList(g);
      break;
    case 10:
      drawHelpMenu(g);
      break;
    case 11:
      drawSaveConfirm(g);
      break;
    case 13:
      drawHelpText(g);
      break;
    case 14:
      drawConfirmText(g);
      break;
    case 15:
      // subCursor selects which of the four corner labels drawLevelMenu highlights, so it must
      // stay in 0..3 here.
      drawLevelMenu(g, state.subCursor, true);
      break;
    case 16:
    // Both states share one method, which tells them apart by MenuController.state.
    case 18:
      drawLevelDialog(g);
      break;
    case 17:
      drawSystemMenu(g);
      break;
    case 19:
      drawBuyMenu(g);
      break;
    case 23:
      drawSceneInfo(g);
      break;
    case 24:
      drawCardIntro(g);
      break;
    case 26:
      drawRound(g);
      break;
    case 27:
      // Result screen. The fan table sits at the top, and the final hand is placed two tile
      // heights plus one text line above the bottom edge, 3 px lower than in drawPlayerStats.
      drawResultTable(g, model.analyzer.fanResultCount, model.analyzer.totalScore, model.analyzer.fanResults);
      drawHandTiles(DirectUtils.getDirectGraphics(g), model.analyzer.resultTileCount, model.analyzer.resultTiles,
          (128 - 2 * selfTileImage.getHeight()) - fontHeight + 3);
      g.setColor(0xffffff);
      g.drawString("继续", 128, 128, Graphics.BOTTOM
          | Graphics.RIGHT);
      break;
    case 28:
      drawStatusMenu(g);
      break;
    case 29:
      drawCardChoice(g);
      break;
    case 30:
      drawSwapHint(g);
      break;
    case 31:
      drawFanDetail(g);
      break;
    case 33:
      drawHeroMenu(g);
      break;
    case 34:
      // Local records have no names, so the name column is not drawn. The online list in state 36
      // passes its names.
      drawRankTable(g, state.gameData.scores, null);
      break;
    case 35:
      drawOnlineMenu(g);
      break;
    case 36:
      drawRankTable(g, state.rankList.scores, state.rankList.scoreNames);
      break;
    case 37:
      drawFastestRank(g);
      break;
    case 38:
      // State 38 shows a row from the online list and state 45 a row from the local records, both
      // at state.cursor.
      drawPlayerStats(g, state.cursor, false);
      break;
    case 39:
    case 40:
    case 41:
    case 42:
    case 43:
      drawHelpText(g);
      break;
    case 45:
      drawPlayerStats(g, state.cursor, true);
      break;
    case 46:
      drawLoading(g);
      break;
    case 88:
      drawMessage(g);
      break;
    // Second logo, shown by run between the first logo and the splash.
    case 91:
      g.setColor(255, 255, 255);
      g.fillRect(0, 0, 128, 128);
      try {
        logoImage = Image
            .createImage("/res/Logo_b.png");
        g.drawImage(logoImage, 64, 64, Graphics.VCENTER | Graphics.HCENTER);
        logoImage = null;
      } catch (Exception e) {
        e.printStackTrace();
      }
      break;
    default:
      break;
    }
  }

  /**
   * The main menu is drawn first, so the question appears over it.
   */
  private void drawSaveConfirm(Graphics g) {
    drawMainMenu(g);
    drawDialog(g, "您希望先存盘吗？", 40, Graphics.TOP | Graphics.HCENTER);
    drawSoftKeys(g, "保存", "退出");
  }

  private void drawOnlineMenu(Graphics g) {
    String[] leaderBoardCategories = { "最快通关", "最激对局" };
    drawScrollList(g, leaderBoardCategories, 50, 2, 0);
    // The cursor y is the row pitch (14 + 2) times the cursor plus one pixel below the list top
    // 50. Cursor 1 gives 67.
    g.drawImage(cursorImage, 18, state.cursor * 16 + 51, Graphics.TOP | Graphics.LEFT);
    drawSoftKeys(g, buttonLabels[0], buttonLabels[1]);
  }

  private void drawHeroMenu(Graphics g) {
    String[] localHeroCategories = { "本机英雄", "各路豪杰" };
    drawScrollList(g, localHeroCategories, 50, 2, 0);
    g.drawImage(cursorImage, 18, state.cursor * 16 + 51, Graphics.TOP | Graphics.LEFT);
    drawSoftKeys(g, buttonLabels[0], buttonLabels[1]);
  }

  /**
   * Draws a three-row menu over the game table. After the loop, the selected row is drawn again in
   * blue over its dark label. state.cursor must be 0..2.
   */
  private void drawStatusMenu(Graphics g) {
    drawGameBackground(g);
    String[] statusItems = { "当前状态", "使用天眼", "退出对局" };
    int top = 40;
    for (int i = 0; i < statusItems.length && i < 5; i++) {
      g.setColor(0xcccc66);
      g.fillRoundRect(36, top + i * 16, 56, 14, 2, 2);
      g.setColor(0x666633);
      g.drawRoundRect(36, top + i * 16, 56, 14, 2, 2);
      g.setColor(0x333300);
      g.drawString(statusItems[i], 64, top + (14 - fontHeight) / 2 + i * 16, Graphics.TOP
          | Graphics.HCENTER);
    }
    int labelIndex = state.cursor;
    g.setColor(0x6666cc);
    g.drawString(statusItems[labelIndex], 64, top + (14 - fontHeight) / 2 + labelIndex * 16, Graphics.TOP
        | Graphics.HCENTER);
    drawSoftKeys(g, buttonLabels[0], buttonLabels[1]);
  }

  private void drawSwapHint(Graphics g) {
    drawGameBackground(g);
    g.setColor(0xffffff);
    g.drawString("换牌", 0, 128, Graphics.BOTTOM | Graphics.LEFT);
  }

  /**
   * Draws five card rows over the table, each split into a 42 px name cell and a 42 px count cell,
   * with row i at y 20 + 16i. The counts come from gameData.cards in cardNames order. The selected
   * row is redrawn in blue, so state.cursor must be 0..4.
   */
  private void drawCardChoice(Graphics g) {
    drawGameBackground(g);
    int top = 20;
    g.setColor(0xffffff);
    for (int i = 0; i < 5; i++) {
      g.setColor(0xcccc99);
      g.fillRect(22, top + i * 16, 84, 16);
      g.setColor(0xffffcc);
      g.drawRect(22, top + i * 16, 42, 16);
      g.drawRect(64, top + i * 16, 42, 16);
      g.setColor(0x666633);
      g.drawRect(23, top + i * 16 + 1, 40, 14);
      g.drawRect(65, top + i * 16 + 1, 40, 14);
      g.setColor(0x333300);
      g.drawString(cardNames[i], 24, top + i * 16 + 1 + 1, Graphics.TOP
          | Graphics.LEFT);
      g.drawString(" X  " + state.gameData.cards[i], 66, 1 + top + i * 16 + 1,
          Graphics.TOP | Graphics.LEFT);
    }
    int labelIndex = state.cursor;
    g.setColor(0x6666cc);
    g.drawString(cardNames[labelIndex], 24, top + labelIndex * 16 + 2, Graphics.TOP | Graphics.LEFT);
    g.drawString(" X  " + state.gameData.cards[labelIndex], 66, 2 + top + labelIndex * 16,
        Graphics.TOP | Graphics.LEFT);
    drawSoftKeys(g, "使用", buttonLabels[3]);
  }

  /**
   * The text is chosen by confirmState, not by the current state. Confirm state 17 reads "no save
   * yet" when returnState is 22 and "saved" otherwise. Unlisted states leave text null, and
   * drawDialog then stops after its frame, so the box is shown empty. Only the right continue key
   * is drawn.
   */
  private void drawMessage(Graphics g) {
    String text = null;
    switch (MenuController.confirmState) {
    case 17:
      text = MenuController.returnState == 22 ? "您还没有存档！" : "保存成功！";
      break;
    case 19:
      text = "交易成功";
      break;
    case 26:
      text = new StringBuffer().append("您的珍珠：")
          .append(state.gameData.score).append("，").append("对手的珍珠：")
          .append(state.gameData.coins).toString();
      break;
    case 29:
      text = new StringBuffer().append("您没有足够的")
          .append(cardNames[state.cursor]).append("使用！")
          .toString();
      break;
    default:
      break;
    }
    drawDialog(g, text, 40, Graphics.TOP | Graphics.HCENTER);
    drawSoftKeys(g, null, buttonLabels[3]);
  }

  /**
   * Trade screen built on corner page 3 of the level menu without the map key. Five rows at a 17
   * px pitch show the card names and the buy or sell price, as chosen by sellMode. The separators
   * under each row sit at y 32 + 17i.
   */
  private void drawBuyMenu(Graphics g) {
    drawLevelMenu(g, 3, false);
    // 光标
    g.drawImage(cursorImage, 65, 19 + state.subCursor * 17, Graphics.TOP
        | Graphics.LEFT);
    int supply[] = (state.sellMode ? MenuController.sellPrices
        : MenuController.buyPrices);
    // x of the short vertical divider between the buy and sell labels at the top.
    final int pipeX = 63;
    for (int i = 0; i < 5; i++) {
      g.setColor(0x333300);
      g.drawString(cardNames[i], 28, 19 + i * 17, Graphics.TOP
          | Graphics.LEFT);
      g.drawString(new StringBuffer().append("x").append(String.valueOf(supply[i])).toString(), 78, 19 + i * 17,
          Graphics.TOP | Graphics.LEFT);
      g.setColor(0x666633);
      g.drawLine(pipeX - 37, 32 + i * 17, pipeX + 39, 32 + i * 17);
      g.setColor(0xffffcc);
      g.drawLine(pipeX - 37, 33 + i * 17, pipeX + 39, 33 + i * 17);
    }
    g.setColor(0x666633);
    g.drawLine(pipeX, 1, pipeX, 15);
    g.setColor(0xffffcc);
    g.drawLine(pipeX + 1, 1, pipeX + 1, 15);
    g.setColor(0xffffcc);
    // The active label is drawn four times at one-pixel diagonal offsets in the light colour. The
    // dark copy drawn next at its centre then gets a light outline.
    if (state.sellMode) {
      g.drawString("卖", 68, 4, Graphics.TOP | Graphics.LEFT);
      g.drawString("卖", 68, 2, Graphics.TOP | Graphics.LEFT);
      g.drawString("卖", 66, 4, Graphics.TOP | Graphics.LEFT);
      g.drawString("卖", 66, 2, Graphics.TOP | Graphics.LEFT);
    } else {
      g.drawString("买", 49, 4, Graphics.TOP | Graphics.LEFT);
      g.drawString("买", 49, 2, Graphics.TOP | Graphics.LEFT);
      g.drawString("买", 47, 4, Graphics.TOP | Graphics.LEFT);
      g.drawString("买", 47, 2, Graphics.TOP | Graphics.LEFT);
    }
    g.setColor(0x333300);
    g.drawString("买", 48, 3, Graphics.TOP | Graphics.LEFT);
    g.drawString("卖", 67, 3, Graphics.TOP | Graphics.LEFT);
    // 以下为弹出的对话框
    if (state.editing) {
      drawDialog(g, new StringBuffer().append("您有").append(cardNames[state.subCursor]).append("：")
          .append(state.gameData.cards[state.subCursor]).append("。")
          .append("您交易的数量：").append(state.amount).append("。").append("按数字键输入要交易数量。")
          .toString(), 40, Graphics.TOP | Graphics.HCENTER);
    }
    drawSoftKeys(g, buttonLabels[0], buttonLabels[1]);
  }

  /**
   * Wraps subCursor at both ends before using it. With nine pages, -1 becomes 8 and 9 becomes 0,
   * so stepping past either end cycles around.
   */
  private void drawCardIntro(Graphics g) {
    int maxPage = cardDescriptions.length;
    if (state.subCursor < 0)
      state.subCursor = maxPage - 1;
    if (state.subCursor >= maxPage)
      state.subCursor = 0;
    drawDialog(g, cardDescriptions[state.subCursor], 40, Graphics.TOP | Graphics.HCENTER);
    if (state.subCursor < maxPage - 1) {
    }
  }

  /**
   * Builds six pages: page 0 names the scene and heads the card list, and pages 1 to 5 each give
   * one card count. subCursor must be 0..5. Level 7 shows the name of scene 5.
   */
  private void drawSceneInfo(Graphics g) {
    StringBuffer sb = new StringBuffer();
    String[] screens = new String[6];
    sb.append("您现在所在场景是：").append(sceneNames[state.currentLevel == 7 ? 5 : state.currentLevel]).append("。").append("您现在手中持有的卡片：");
    screens[0] = sb.toString();
    for (int i = 0; i < 5; i++) {
      screens[i + 1] = new StringBuffer().append(cardNames[i]).append("X").append(state.gameData.cards[i])
          .toString();
    }
    drawDialog(g, screens[state.subCursor], 40, Graphics.TOP | Graphics.HCENTER);
    if (state.subCursor <= 4) {
    }
    drawSoftKeys(g, buttonLabels[0], buttonLabels[1]);
  }

  /**
   * The cursor y is (cursor - menuScroll) * 16 + 25. For example, cursor 3 with scroll 1 gives 57.
   */
  private void drawMainMenu(Graphics g) {
    drawScrollList(g, menuItems, 24, 2, state.menuScroll);
    g.drawImage(cursorImage, 18, (state.cursor - state.menuScroll)
        * (14 + 2) + 25, Graphics.TOP | Graphics.LEFT);
    drawSoftKeys(g, buttonLabels[0], null);
    // Redraws entry 1 in the light disabled colour at its scrolled row. Once menuScroll passes 1,
    // that y falls above the list top.
    if (state.noSavedGame) {
      g.setColor(0xffffcc);
      g.drawString("继续征程", 64, 24 + (14 - fontHeight)
          / 2
          + (1 - state.menuScroll) * (14 + 2),
          Graphics.TOP | Graphics.HCENTER);
    }
  }

  /**
   * Draws the system menu on corner page 1 with rows from y 19 at a 17 px pitch, each underlined
   * by a dark and a light line. needsRedraw is cleared during the loop.
   */
  private void drawSystemMenu(Graphics g) {
    drawLevelMenu(g, 1, false);
    for (int i = 0; i < systemMenuItems.length; i++) {
      g.setColor(0x333300);
      g.drawString(systemMenuItems[i], 40, 18 + 1 + i * 17,
          Graphics.TOP | Graphics.LEFT);
      g.setColor(0x666633);
      g.drawLine(26, 32 + i * 17, 102, 32 + i * 17);
      g.setColor(0xffffcc);
      g.drawLine(26, 33 + i * 17, 102, 33 + i * 17);
      this.state.needsRedraw = false;
    }
    drawSoftKeys(g, buttonLabels[0], buttonLabels[1]);
    // The selected row is drawn again in blue after the soft keys, and the cursor image is placed
    // to its left at x 25.
    int labelIndex = state.cursor;
    g.setColor(0x6666cc);
    g.drawString(systemMenuItems[labelIndex], 40, 18 + 1 + labelIndex * 17,
        Graphics.TOP | Graphics.LEFT);
    g.drawImage(cursorImage, 25, 18 + 1 + labelIndex * 17, Graphics.TOP
        | Graphics.LEFT);
  }

  /**
   * Pages through tileNames and tileCodes on the level menu. State 16 highlights corner 0 and
   * state 18 highlights corner 2. locked is set when there is no data, when subCursor is past the
   * end, or when the last page is shown. It is not cleared here.
   */
  private void drawLevelDialog(Graphics g) {
    int currentTile, pageIndex;
    boolean introductionMode = (MenuController.state == 16);
    drawLevelMenu(g, introductionMode ? 0 : 2, true);
    if (tileCodes == null || tileNames == null) {
      state.locked = true;
      return;
    }
    currentTile = state.subCursor;
    if (currentTile >= tileCodes.length) {
      state.locked = true;
      return;
    }
    if (currentTile >= tileCodes.length - 1)
      state.locked = true;
    // Left alignment makes drawDialog wrap at seven characters from x 35. This leaves room for the
    // icon drawn at (3, 84).
    drawDialog(g, tileNames[pageIndex = currentTile], 78, Graphics.TOP | Graphics.LEFT);
    state.iconSets = null;
    state.labelSets = null;
    // A code of 99 means the page has no icon. Any other code must be a valid sceneIcons index.
    if (tileCodes[pageIndex] != 99)
      g.drawImage(sceneIcons[tileCodes[pageIndex]], 3, 84,
          Graphics.TOP | Graphics.LEFT);
    // The arrow shows only while later pages remain.
    if (pageIndex < tileCodes.length - 1)
      g.drawImage(moreArrow, 13, 115, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Paints the scene image left-aligned and again mirrored against the right edge. The table image
   * is skipped on the system menu (17) and the trade screen (19). The rest is a light and dark
   * double frame around the 80x88 table area at (24, 18), with bevelled corners and short dividers
   * at the top and both sides.
   */
  private void drawTableBackground(Graphics g) {
    g.setColor(0xcccc99);
    g.fillRect(0, 0, 128, 128);
    g.drawImage(sceneBgImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    DirectUtils.getDirectGraphics(g).drawImage(sceneBgImage, 128, 0,
        Graphics.TOP | Graphics.RIGHT, DirectGraphics.FLIP_HORIZONTAL);
    Image tableBg = null;

    if (MenuController.state != 17
        && MenuController.state != 19)
      g.drawImage(tableImage, 64, 18, Graphics.TOP | Graphics.HCENTER);
    g.setColor(0xffffcc);
    g.drawRect(24, 18, 80, 88);
    g.drawLine(25, 19, 25, 22);
    g.drawLine(25, 19, 28, 19);
    g.drawLine(103, 19, 103, 22);
    g.drawLine(103, 19, 100, 19);
    g.drawLine(25, 105, 25, 102);
    g.drawLine(25, 105, 28, 105);
    g.drawLine(103, 105, 103, 102);
    g.drawLine(103, 105, 100, 105);
    g.drawLine(36, 1, 36, 15);
    g.drawLine(92, 1, 92, 15);
    g.drawLine(6, 57, 20, 57);
    g.drawLine(121, 57, 107, 57);
    g.setColor(0x666633);
    g.drawLine(24, 18, 24, 21);
    g.drawLine(24, 18, 27, 18);
    g.drawLine(104, 18, 104, 21);
    g.drawLine(104, 18, 101, 18);
    g.drawLine(24, 106, 24, 103);
    g.drawLine(24, 106, 27, 106);
    g.drawLine(104, 106, 104, 103);
    g.drawLine(104, 106, 101, 106);
    g.drawLine(23, 21, 23, 103);
    g.drawLine(105, 21, 105, 103);
    g.drawLine(27, 17, 101, 17);
    g.drawLine(27, 107, 101, 107);
    g.drawLine(35, 1, 35, 15);
    g.drawLine(91, 1, 91, 15);
    g.drawLine(6, 56, 20, 56);
    g.drawLine(121, 56, 107, 56);
  }

  /**
   * Draws the table background with four two-character corner labels at tileX and tileY. The
   * selected label (pageIndex 0..3) gets a light one-pixel outline before all four are drawn dark
   * and the selected one again on top. Labels that are unavailable for the level are then redrawn
   * light, so a selected but unavailable label also ends up light.
   */
  private void drawLevelMenu(Graphics g, int pageIndex, boolean showMap) {
    final int[] tileX = { 12, 113, 12, 113 };
    final int[] tileY = { 12, 12, 56, 56 };
    final String[] line1 = { "交", "系", "挑", "交" };
    final String[] line2 = { "谈", "统", "战", "易" };
    drawTableBackground(g);
    g.setColor(0xffffcc);
    g.drawString(line1[pageIndex], tileX[pageIndex] - 1 - 4, tileY[pageIndex] + 1 + 10,
        Graphics.TOP | Graphics.LEFT);
    g.drawString(line2[pageIndex], tileX[pageIndex] - 1 - 4, tileY[pageIndex] + 1 + 24,
        Graphics.TOP | Graphics.LEFT);
    g.drawString(line1[pageIndex], tileX[pageIndex] - 1 - 4, tileY[pageIndex] - 1 + 10,
        Graphics.TOP | Graphics.LEFT);
    g.drawString(line2[pageIndex], tileX[pageIndex] - 1 - 4, tileY[pageIndex] - 1 + 24,
        Graphics.TOP | Graphics.LEFT);
    g.drawString(line1[pageIndex], tileX[pageIndex] + 1 - 4, tileY[pageIndex] - 1 + 10,
        Graphics.TOP | Graphics.LEFT);
    g.drawString(line2[pageIndex], tileX[pageIndex] + 1 - 4, tileY[pageIndex] - 1 + 24,
        Graphics.TOP | Graphics.LEFT);
    g.drawString(line1[pageIndex], tileX[pageIndex] + 1 - 4, tileY[pageIndex] + 1 + 10,
        Graphics.TOP | Graphics.LEFT);
    g.drawString(line2[pageIndex], tileX[pageIndex] + 1 - 4, tileY[pageIndex] + 1 + 24,
        Graphics.TOP | Graphics.LEFT);
    g.setColor(0x333300);
    for (int i = 0; i < 4; i++) {
      g.drawString(line1[i], tileX[i] - 4, tileY[i] + 10, Graphics.TOP
          | Graphics.LEFT);
      g.drawString(line2[i], tileX[i] - 4, tileY[i] + 24, Graphics.TOP
          | Graphics.LEFT);
    }
    g.drawString(line1[pageIndex], tileX[pageIndex] - 4, tileY[pageIndex] + 10,
        Graphics.TOP | Graphics.LEFT);
    g.drawString(line2[pageIndex], tileX[pageIndex] - 4, tileY[pageIndex] + 24,
        Graphics.TOP | Graphics.LEFT);
    // The else belongs to the inner if, so state 19 skips both branches and shows no scene name.
    // Level 7 shows the name of scene 5.
    if (MenuController.state != 19)
      if (state.currentLevel == 7) {
        g.drawString(sceneNames[state.currentLevel - 2], 64, 2, Graphics.TOP
            | Graphics.HCENTER);
      } else {
        g.drawString(sceneNames[state.currentLevel], 64, 2, Graphics.TOP
            | Graphics.HCENTER);
      }
    // The challenge label (corner 2) is shown as unavailable in levels 0 and 5, and in level 7
    // once completed[7] is set.
    if (state.currentLevel == 0 || state.currentLevel == 5
        || (state.currentLevel == 7 && state.gameData.completed[7])) {
      g.setColor(0xffffcc);
      g.drawString(line1[2], tileX[2] - 4, tileY[2] + 10, Graphics.TOP
          | Graphics.LEFT);
      g.drawString(line2[2], tileX[2] - 4, tileY[2] + 24, Graphics.TOP
          | Graphics.LEFT);
    }
    // The trade label (corner 3) is shown as unavailable in every level except 2.
    if (state.currentLevel != 2) {
      g.setColor(0xffffcc);
      g.drawString(line1[3], tileX[3] - 4, tileY[3] + 10, Graphics.TOP
          | Graphics.LEFT);
      g.drawString(line2[3], tileX[3] - 4, tileY[3] + 24, Graphics.TOP
          | Graphics.LEFT);
    }
    g.drawImage(cursorImage, 32, 112, Graphics.TOP | Graphics.LEFT);
    // The pearl count gets the same light outline as the labels, drawn four times around the dark
    // copy at (50, 113).
    String coinText = new StringBuffer().append("X   ")
        .append(state.gameData.score)
        .toString();
    g.setColor(0xffffcc);
    g.drawString(coinText, 49, 112, Graphics.TOP | Graphics.LEFT);
    g.drawString(coinText, 49, 113 + 1, Graphics.TOP | Graphics.LEFT);
    g.drawString(coinText, 48 + 3, 112, Graphics.TOP | Graphics.LEFT);
    g.drawString(coinText, 48 + 3, 113 + 1, Graphics.TOP | Graphics.LEFT);
    g.setColor(0x333300);
    g.drawString(coinText, 50, 113, Graphics.TOP | Graphics.LEFT);
    if (showMap)
      drawSoftKeys(g, buttonLabels[0], "地图");
  }

  /**
   * Rows whose scene index is above gameData.stage are redrawn light to show them as locked.
   * levelScroll + 4 must stay below the seven scene names.
   */
  private void drawSceneList(Graphics g) {
    drawScrollList(g, sceneNames, 22, 2, state.levelScroll);
    g.drawImage(cursorImage, 18, (state.cursor - state.levelScroll) * 16 + 23, Graphics.TOP | Graphics.LEFT);
    for (int i = 0; i < 5; i++) {
      if (state.levelScroll + i > state.gameData.stage) {
        g.setColor(0xffffcc);
        g.drawString(sceneNames[state.levelScroll + i], 64, 22 + (14 - fontHeight) / 2 + i * 16,
            Graphics.TOP | Graphics.HCENTER);
      }
    }
    drawSoftKeys(g, "进入", buttonLabels[1]);
  }

  /**
   * A null caption skips that key. The left key starts at x -2 and the 30 px right key runs to x
   * 130, so their outer edges are cut off by the screen.
   */
  private void drawSoftKeys(Graphics g, String left, String right) {
    if (left != null)
      drawSoftKey(-2, 112, left, g);
    if (right != null)
      drawSoftKey(100, 112, right, g);
  }

  /**
   * Draws a 30x20 box with a light outer frame and a dark inner frame, with the caption 4 px in
   * and 3 px down.
   */
  void drawSoftKey(int upperLeftX, int upperLeftY, // 软键的左上点
      String key, Graphics g) {
    g.setColor(0xcccc99);
    g.fillRect(upperLeftX, upperLeftY, 30, 20); // draw background
    g.setColor(0xffffcc);
    g.drawRect(upperLeftX, upperLeftY, 30, 20); // draw frame
    g.setColor(0x666633);
    g.drawRect(upperLeftX + 1, upperLeftY + 1, 28, 18);
    g.setColor(0x333300);
    g.drawString(key, upperLeftX + 4, upperLeftY + 3, Graphics.TOP
        | Graphics.LEFT);
  }

  /**
   * Draws the game table and the menu label. In any phase other than 3 it shows the action list.
   * In phase 3 it shows the draw-game image when resultCode is -1, and otherwise the win image at
   * y 96 for resultCode 0 or y 32 for any other value. The images are loaded on every paint, and
   * failures are printed.
   */
  private void drawRound(Graphics g) {
    try {
      drawGameBackground(g);

      g.setColor(0x333300);
      g.drawString(buttonLabels[2], 1, 115, Graphics.TOP | Graphics.LEFT);

      if (model.phase != 3) {
        drawActionList(g);
      } else {
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD | Font.STYLE_UNDERLINED,
            Font.SIZE_LARGE));
        g.setColor(0xff0000);
        if (model.resultCode == -1) {
          // 流局
          g.drawImage(Image
              .createImage("/res/liuju.png"), 64, 64,
              Graphics.VCENTER | Graphics.HCENTER);
        } else {
          g.drawImage(
              huImage = Image
                  .createImage("/res/hu.png"),
              64,
              (model.resultCode == 0 ? 96
                  : 32), // 分别显示在牌桌下方、上方的Y点
              Graphics.VCENTER | Graphics.HCENTER);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Four nested fills, each inset by one pixel, give purple, white and purple rings around a
   * light-yellow interior. width and height must be at least 6 for the interior to show. At (4, 1,
   * 120, h), the interior starts at (7, 4) and is 114 wide.
   */
  public void drawFrame(Graphics g, int x, final int y, final int width,
      final int height) {
    g.setColor(0x7711bb);
    g.fillRect(x, y, width, height);
    g.setColor(0xffffff);
    g.fillRect(x + 1, y + 1, width - 2, height - 2);
    g.setColor(0x7711bb);
    g.fillRect(x + 2, y + 2, width - 4, height - 4);
    g.setColor(0xffee88);
    g.fillRect(x + 3, y + 3, width - 6, height - 6);
  }

  /**
   * Draws the win/lose title and the total when resultCode is not -1, then up to three fan rows
   * starting at subCursor. Each row shows a name and score from MahjongFanCalculator indexed by
   * results[i], so the first count entries must be valid indexes.
   */
  void drawResultTable(Graphics g, int count, // 番种数
      int totalScore, // 总番数
      byte[] results) // 番种列表
  {
    final int lineHeight = fontHeight + 1;
    g.setColor(0, 128, 0);
    g.fillRect(0, 0, 128, 128);
    try {
      drawFrame(g, 4, 1, 120, 4 * lineHeight + 26);
      g.setColor(0x00);
      // 流局时不显示结果
      if (model.resultCode != -1) {
        int y = lineHeight + 17;
        g.drawString(model.resultCode == 0 ? "您赢了!"
            : "您输了!", 64, 6, Graphics.TOP
            | Graphics.HCENTER);
        g.drawString(new StringBuffer().append("总番数: ")
            .append(totalScore).toString(), 64, lineHeight + 6,
            Graphics.TOP | Graphics.HCENTER);
        int x = 64;
        // The clip shows exactly three rows. Rows past the third are still drawn but are cut off.
        g.setClip(1, y, 128, 3 * lineHeight + 1);
        // Pulls subCursor back while two or fewer rows remain, so scrolling stops with three rows
        // visible. With five fans, subCursor 3 becomes 2, which shows rows 2 to 4. This changes
        // controller state during the paint.
        if (count - state.subCursor <= 2 && state.subCursor > 0)
          --state.subCursor;
        y += 2;
        for (int i = state.subCursor; i < count; i++) {
          g.drawString(new StringBuffer().append(MahjongFanCalculator.fanNames[results[i]])
              .append(": ").append(
                  MahjongFanCalculator.fanScores[results[i]]).toString(), x, y, Graphics.TOP
              | Graphics.HCENTER);
          y += lineHeight;
        }
        g.setClip(0, 0, 128, 128);
        // 还有未显示的番种时画出向下箭头
        if (count - state.subCursor > 3) {
          g.setColor(0xff0000);
          g.drawLine(62, 4 * lineHeight + 20, 66, 4 * lineHeight + 20);
          g.drawLine(63, 4 * lineHeight + 21, 65, 4 * lineHeight + 21);
          g.drawLine(64, 4 * lineHeight + 22, 64, 4 * lineHeight + 22);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Lays out the tiles in two rows split at handTileCount / 2. The first row is left-aligned, and
   * the second row is right-aligned with the same margin: 1 px above 14 tiles, otherwise 1 + 1.5
   * tile widths. With 14 tiles of width 8, the margin is 13, the first row starts at 13 and the
   * second at 128 - (13 + 56) = 59. Nothing is drawn when resultCode is -1.
   */
  void drawHandTiles(DirectGraphics g, int handTileCount, byte[] handTiles, int y) {
    if (model.resultCode == -1)
      return;

    int drawingY = y;
    int tileHeight = selfTileImage.getHeight();
    int tileWidth = selfTileImage.getWidth();
    int handTileX = handTileCount > 14 ? 1 : 1 + 3 * tileWidth / 2;
    for (int drawnTileCount = 0; drawnTileCount < handTileCount; drawnTileCount++) {
      // 后一半牌画在第二行，靠右对齐
      if (drawnTileCount == handTileCount / 2)
      {
        drawingY += tileHeight;
        handTileX = 128 - ((handTileCount > 14 ? 1 : 1 + 3 * tileWidth / 2) + (handTileCount - handTileCount / 2)
            * tileWidth);
      }
      drawTileAt(g, handTileX, drawingY, tileImage(handTiles[drawnTileCount], "userhand"));
      handTileX += tileWidth;
    }
  }

  /**
   * Draws the blank hand-tile body first, then the face 3 px lower so it sits inside the body.
   */
  void drawTileAt(DirectGraphics g, int tx, final int ty, Image tile) {
    g.drawImage(selfTileImage, tx, ty, Graphics.TOP | Graphics.LEFT, 0);
    g.drawImage(tile, tx, ty + 3, Graphics.TOP | Graphics.LEFT, 0);
  }

  void drawActionList(Graphics g) {
    if (!animating)
      return;
    // Centres the list vertically at x 110. Three actions with fontHeight 12 start at (128 - 39) /
    // 2 = 44. The entry at actionCursor is red.
    int x = 110, y = (128 - model.actionCount * (fontHeight + 1)) / 2;
    for (int i = 0; i < model.actionCount; ++i) {
      if (i == model.actionCursor)
        g.setColor(255, 0, 0);
      else
        g.setColor(0, 0, 0);
      g.drawString(model.actions[i].getLabel(), x, y, Graphics.TOP | Graphics.LEFT);
      y += fontHeight + 1;
    }
    // Restores the normal font after drawRound switched to a large one.
    g.setFont(plainFont);
  }

  /**
   * Fills the table colour, draws the opponent's portrait, then the opponent's area and the
   * player's area. currentLevel picks the portrait through sceneIndices. Levels 0 and 5 map to -1,
   * and that index would throw on sceneIcons.
   */
  private void drawGameBackground(Graphics g) {
    int[] sceneIndices = { -1, 3, 5, 6, 7, -1, 8, 10 };
    DirectGraphics dg = DirectUtils.getDirectGraphics(g);
    g.setColor(bgColor);
    g.fillRect(0, 0, 128, 128);
    g.drawImage(sceneIcons[sceneIndices[state.currentLevel]], 2, 20, Graphics.TOP | Graphics.LEFT);
    drawOpponentRow(dg);
    drawBoard(dg);
  }

  /**
   * Melds are drawn first, then the hand, then discards, so later tiles cover earlier ones where
   * they overlap.
   */
  private void drawOpponentRow(DirectGraphics g) {
    drawOpponentMelds(g);
    drawEnemyHand(g);
    drawOpponentDiscards(g);
  }

  /**
   * Draws model.drawCount opponent discards right to left, rotated 180 degrees. The first ten go
   * on the row at 5 + 2 tile heights, and the rest go one row higher after x resets at i == 9. A
   * discard with its unclaimed flag false gets a half-transparent grey overlay.
   */
  private void drawOpponentDiscards(DirectGraphics g) {

    int tw = tileBackImage.getWidth();
    int th = tileBackImage.getHeight();
    int startX = 128 - tw;
    for (int i = 0; i < model.drawCount; i++) {
      int y = (i > 9 ? 5 + th : 5 + th + th);
      drawTileFace(g, startX, y, tileImage(model.opponentDiscards[i], "enemylay"), DirectGraphics.ROTATE_180);
      // Entries with opponentDiscardUnclaimed false get the same grey overlay.
      if (!model.opponentDiscardUnclaimed[i])
        g.fillPolygon(new int[] { startX, startX + tw, startX + tw, startX }, 0,
            new int[] { y, y, y + th, y + th }, 0,
            4, 0x80808080);
      startX -= tw;
      if (i == 9)
        startX = 128 - tw;
    }
  }

  /**
   * Draws the opponent's hand right to left from the right edge, with one extra pixel of gap after
   * the 13th tile. Tile codes are read even when only backs are shown.
   */
  private void drawEnemyHand(DirectGraphics g) {
    int x = 128 - enemyBackTile.getWidth(), y = 2;
    int dx = 0 - enemyBackTile.getWidth();
    for (int i = 0; i < model.opponentHandSize; i++) {
      Image tile = tileImage(model.opponentHand[i], "enemylay");
      if (flipped)
        drawTileFace(g, x, y, tile, DirectGraphics.ROTATE_180);
      else
        g.drawImage(enemyBackTile, x, y,
            Graphics.TOP | Graphics.LEFT, 0);
      x += dx;
      if (i == 12)
        x -= 1;
    }
  }

  /**
   * Lays out the opponent's melds left to right at y 5, rotated 180 degrees. Sequences come first
   * (m, m+1, m+2), then pungs, melded kongs and concealed kongs. Every group advances three
   * back-tile widths plus 1 px, because a kong's fourth tile is stacked on the middle one instead
   * of added beside it.
   */
  private void drawOpponentMelds(DirectGraphics g) {
    int startX = 0;
    int y = 5;
    int w = enemyBackTile.getWidth();
    int padding = 1;
    int i;
    for (i = 0; i < model.opponentSequenceCount; i++) {
      byte m = model.opponentSequences[i];
      drawTripleTiles(g, startX, y, m, m + 1, m + 2, DirectGraphics.ROTATE_180);
      startX += w * 3 + padding;
    }
    for (i = 0; i < model.opponentPungCount; ++i) {
      byte m = model.opponentPungs[i];
      drawTripleTiles(g, startX, y, m, m, m, DirectGraphics.ROTATE_180);
      startX += w * 3 + padding;
    }
    for (i = 0; i < model.opponentMeldedKongCount; i++) {
      drawMeldedKong(g, startX, y, model.opponentMeldedKongs[i], DirectGraphics.ROTATE_180);
      startX += w * 3 + padding;
    }
    for (i = 0; i < model.opponentConcealedKongCount; i++) {
      drawConcealedKong(g, startX, y, model.opponentConcealedKongs[i], DirectGraphics.ROTATE_180);
      startX += w * 3 + padding;
    }
  }

  /**
   * Draws three faces side by side and stacks the fourth face on the middle one, raised 3 px.
   */
  private void drawMeldedKong(DirectGraphics graphics, int tileX, int tileY, int m, int degree) {
    drawTripleTiles(graphics, tileX, tileY, m, m, m, degree);
    Image tile = tileImage((byte) m, "enemylay");
    drawTileFace(graphics, tileX + tileBackImage.getWidth(), tileY - 3, tile, degree);
  }

  /**
   * Draws three stack-tile images side by side, then one face on the middle one, raised 3 px, so
   * only a single face is visible.
   */
  private void drawConcealedKong(DirectGraphics graphics, int tileX, int tileY, int m, int degree) {
    for (int i = 0; i < 3; i++)
      graphics.drawImage(stackTileImage, tileX + i * stackTileImage.getWidth(), tileY, Graphics.TOP
          | Graphics.LEFT, 0);
    Image tile = tileImage((byte) m, "enemylay");
    drawTileFace(graphics, tileX + stackTileImage.getWidth(), tileY - 3, tile, degree);
  }

  /**
   * Draws three adjacent faces one back-tile width apart. The int codes are cast to byte, so a
   * sequence's m + 2 must still fit a byte.
   */
  private void drawTripleTiles(DirectGraphics graphics, int x, int y, int p1, int p2, int p3, int degree) {
    int tw = tileBackImage.getWidth();
    drawTileFace(graphics, x, y, tileImage((byte) p1, "enemylay"), degree);
    x += tw;
    drawTileFace(graphics, x, y, tileImage((byte) p2, "enemylay"), degree);
    x += tw;
    drawTileFace(graphics, x, y, tileImage((byte) p3, "enemylay"), degree);
  }

  /**
   * Maps a tile code to column code % 9 and row code / 9. Code 22 gives [4][2]. "userhand" reads
   * handTileImages, "userlay" or "enemylay" reads tileImages, and any other mode returns null.
   */
  Image tileImage(byte m, String mode) {
    Image image = null;
    int x = m % 9;
    int y = m / 9;
    if (mode.equals("userhand"))
      image = handTileImages[x][y];
    else if (mode.equals("userlay") || mode.equals("enemylay"))
      image = tileImages[x][y];
    return image;
  }

  /**
   * Draws the blank tile first and then the face with the given transform: 0 for the player's
   * tiles or ROTATE_180 for the opponent's.
   */
  void drawTileFace(DirectGraphics g, int x, final int y,
      Image tile, int angle) {
    g.drawImage(tileBackImage, x, y, Graphics.TOP | Graphics.LEFT, 0);
    g.drawImage(tile, x, y, Graphics.TOP | Graphics.LEFT, angle);
  }

  private void drawBoard(DirectGraphics g) {
    drawPlayerDiscards(g);
    drawPlayerMelds(g);
    drawHandRow(g);
  }

  /**
   * Draws the player's discards left to right from x 5. The first ten go on the row 2 tile heights
   * above y 93, and from index 10 on, the row one height above it.
   */
  void drawPlayerDiscards(DirectGraphics g) {
    int tw = tileBackImage.getWidth();
    int th = tileBackImage.getHeight();
    int startX = 5;
    int startY = 93 - 2 * th;
    for (int i = 0; i < model.discardCount; i++) {
      drawTileFace(g, startX, startY, tileImage(model.discards[i], "enemylay"), 0);
      // Discards with discardUnclaimed false get a half-transparent grey overlay. The alpha 0x80 is in
      // the ARGB value.
      if (!model.discardUnclaimed[i])
        g.fillPolygon(new int[] { startX, startX + tw, startX + tw, startX }, 0,
            new int[] { startY, startY, startY + th, startY + th },
            0, 4, 0x80808080);
      startX += tw;
      if (i == 9) {
        startX = 5;
        startY = 93 - th;
      }
    }
  }

  /**
   * Draws hand tiles 0 to 6 on an upper row and the rest on a lower row starting at x 23. A tile
   * is raised 3 px when it is highlighted in highlight mode, or when it is under the cursor
   * otherwise.
   */
  void drawHandRow(DirectGraphics g) {
    int totalMeldCount = model.concealedKongCount + model.sequenceCount + model.pungCount + model.meldedKongCount;
    int handTileX;
    int handTileY = 128 - 2 * selfTileImage.getHeight();
    int handTileWidth = selfTileImage.getWidth();
    handTileY -= 1;
    // With fewer than five melds, the hand starts at x 15. Otherwise the row is centred over
    // handSize + 1 widths and shifted 10 px: four tiles 10 px wide start at (128 - 50) / 2 + 10 =
    // 49.
    if (totalMeldCount < 5) {
      handTileX = 5 + 10;
    } else {
      handTileX = (128 - handTileWidth * (model.handSize + 1))
          / 2 + 10;
    }
    for (int i = 0; i < model.handSize; i++) {
      Image tile = tileImage(model.handCards[i], "userhand");
      if (model.highlighted == true && model.highlightedTiles[i] == true
          || model.highlighted == false
          && model.cursor == i)
        drawTileAt(g, handTileX, handTileY - 3, tile);
      else
        drawTileAt(g, handTileX, handTileY, tile);
      handTileX += handTileWidth;
      if (i == 6) {
        handTileY = 128 - selfTileImage.getHeight() - 3;
        handTileX = 5 + 18;
      }
    }
    // The drawn tile sits 3 px after the last hand tile, on whichever row the loop ended on.
    handTileX += 3;
    if (model.phase == 0 && model.drawnTile != -1) {
      Image tile = tileImage(model.drawnTile, "userhand");
      // && binds tighter than ||. The drawn tile is raised when the cursor is -1 outside highlight
      // mode, or when a kong is offered in highlight mode.
      if (model.highlighted == false && model.cursor == -1 || model.kongAvailable && model.highlighted)
        drawTileAt(g, handTileX, handTileY - 3, tile);
      else
        drawTileAt(g, handTileX, handTileY, tile);
    }
  }

  /**
   * Draws the player's melds right to left on the bottom row, starting three widths from the right
   * edge, in the same group order and spacing as the opponent's but unrotated.
   */
  private void drawPlayerMelds(DirectGraphics g) {
    int tw = tileBackImage.getWidth();
    int th = tileBackImage.getHeight();
    int startX = 128 - 3 * tw;
    int startY = 128 - th - 1;
    int padding = 1;
    int i;
    for (i = 0; i < model.sequenceCount; i++) {
      byte m = model.sequenceMelds[i];
      drawTripleTiles(g, startX, startY, m, m + 1, m + 2, 0);
      startX -= tw * 3 + padding;
    }
    for (i = 0; i < model.pungCount; i++) {
      byte ms = model.pungMelds[i];
      drawTripleTiles(g, startX, startY, ms, ms, ms, 0);
      startX -= tw * 3 + padding;
    }
    for (i = 0; i < model.meldedKongCount; i++) {
      drawMeldedKong(g, startX, startY, model.meldedKongs[i], 0);
      startX -= tw * 3 + padding;
    }
    for (i = 0; i < model.concealedKongCount; i++) {
      drawConcealedKong(g, startX, startY, model.concealedKongs[i], 0);
      startX -= tw * 3 + padding;
    }
  }

  /**
   * Sets the result position (45, 92 on a win by resultCode 0, otherwise 82, 36), turns the
   * opponent's hand face-up and forces one synchronous paint before clearing the flags. The
   * face-up hand therefore shows only in that frame.
   */
  void flashRepaint() {
    try {
      resultX = (model.resultCode == 0 ? 45 : 82);
      resultY = (model.resultCode == 0 ? 92 : 36);
      flipped = true;
      forcePaint = true;
      repaint();
      serviceRepaints();
      flipped = false;
      forcePaint = false;
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Plays one turn. It applies the selected action, and in phase 2 it shows the state, waits 500
   * ms, runs processDraw and waits again with the list hidden. It then rebuilds actions and may
   * apply the first one without input. Each pause blocks the calling thread. serviceRepaints makes
   * each frame finish before the sleep starts.
   */
  void runTurn() {
    model.performAction();
    // Phase 3 with resultCode other than -1 shows the face-up flash. A drawn game skips it.
    if (model.phase == 3 && model.resultCode != -1)
      flashRepaint();
    if (model.phase == 2) {
      repaint();
      serviceRepaints();
      try {
        Thread.sleep(500);
      } catch (Exception e) {
        e.printStackTrace();
      }
      model.processDraw();
      if (model.phase == 3 && model.resultCode != -1)
        flashRepaint();
      // `animating` false hides the action list in drawActionList during the pause. It must be set
      // true again, or the list never reappears.
      animating = false;
      repaint();
      serviceRepaints();
      animating = true;
      try {
        Thread.sleep(500);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    // Actions are rebuilt only in phases 1 and 0. Phases 2 and 3 keep their previous list.
    if (model.phase == 1)
      model.buildActions();
    else if (model.phase == 0)
      model.buildActions();
    if (model.phase != 3) {
      // When noChoiceLeft passes with the first action selected in phase 1, that action is applied
      // once more without a key press. Its actions are then rebuilt the same way.
      if (model.noChoiceLeft() && model.actionCursor == 0) {
        if (model.phase == 1) {
          model.performAction();
          if (model.phase == 3 && model.resultCode != -1)
            flashRepaint();
          if (model.phase == 1)
            model.buildActions();
          else if (model.phase == 0)
            model.buildActions();
        }
      }
    }
    // Ends with a 500 ms pause with the action list hidden, then repaints with it shown.
    animating = false;
    repaint();
    serviceRepaints();
    try {
      Thread.sleep(500);
    } catch (Exception e) {
      e.printStackTrace();
    }
    animating = true;
    repaint();
    serviceRepaints();
  }

  /**
   * The midlet goes into the static field shared by all instances. The model is created before the
   * controller because the controller is built around it.
   */
  public MahjongCanvas(KMjMidlet m) {
    midlet = m;
    model = new MahjongTable(m);
    state = new MenuController(model);
  }

  /**
   * Steps through startup. From state 0 it shows the first logo, loads the base images and waits 1
   * s. Because that sets state 1, the same call continues to the second logo, loads saved data
   * into gameData, paints it synchronously, waits 1 s and switches to the splash (3). Any
   * exception switches to the error screen (-1).
   */
  public void run() {
    try {
      if (MenuController.state == 0) {
        state.setState((byte) 1);
        state.exitState((byte) 0);
        loadBaseImages();
        repaint();
        Thread.sleep(1000);
      }
      if (MenuController.state == 1) {
        state.setState((byte) 91);
        state.exitState((byte) 1);
        ServerSync.loadGame(state.gameData);
        repaint();
        serviceRepaints();
        Thread.sleep(1000);
        state.setState((byte) 3);
        repaint();
        System.gc();
      } else
        serviceRepaints();
    } catch (Exception e) {
      e.printStackTrace();
      MenuController.state = -1;
      repaint();
    }
  }

  /**
   * The controller updates state first. The repaint is only requested and happens later.
   */
  public void keyPressed(int keyCode) {
    state.handleKey(keyCode);
    repaint();
  }

  /**
   * Draws the background image twice, the second copy rotated against the right edge. It shows up
   * to five rows from scrollOffset at a pitch of 14 + spacing, with arrows when items lie above or
   * below the window. For the six main menu items with scroll 1, rows 1 to 5 show, with an up
   * arrow and no down arrow. scrollOffset plus the shown rows must not pass items.length.
   */
  private void drawScrollList(Graphics g, String[] items, int top, final int spacing, final int scrollOffset) {
    g.setColor(0xcccc99);
    g.fillRect(0, 0, 128, 128);

    g.drawImage(bgImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    // 下方还有选项时画出箭头
    if (scrollOffset + 5 < items.length)
      g.drawImage(moreArrow, 64, 110, Graphics.TOP | Graphics.HCENTER);
    DirectGraphics dg = DirectUtils.getDirectGraphics(g);
    dg.drawImage(bgImage, 128, 0, Graphics.TOP | Graphics.RIGHT, DirectGraphics.ROTATE_180);
    if (scrollOffset > 0)
      dg.drawImage(moreArrow, 64, 10, Graphics.TOP | Graphics.HCENTER,
          DirectGraphics.ROTATE_180);
    for (int i = 0; i < items.length; i++) {
      if (i < 5) {
        g.setColor(0xcccc66);
        g.fillRoundRect(36, top + i * (14 + spacing), 56, 14, 2, 2);
        g.setColor(0x666633);
        g.drawRoundRect(36, top + i * (14 + spacing), 56, 14, 2, 2);
        g.setColor(0x333300);
        g.drawString(items[scrollOffset + i], 64, top + (14 + spacing
            - fontHeight)
            / 2 + i * (14 + spacing), Graphics.TOP | Graphics.HCENTER);
      }
    }
    // The selected item is redrawn in blue at its row inside the window, so state.cursor must lie
    // within the visible rows.
    int labelIndex = state.cursor;
    g.setColor(0x6666cc);
    g.drawString(items[labelIndex], 64, top + (14 + spacing - fontHeight)
        / 2 + (labelIndex - scrollOffset)
        * (14 + spacing), Graphics.TOP | Graphics.HCENTER);
  }

  /**
   * Picks the question from confirmState. States 5 and 22 share a text, and 19 depends on
   * sellMode. Other states pass null, so drawDialog shows an empty frame.
   */
  private void drawConfirmText(Graphics g) {
    String confirmMessage = null;
    switch (MenuController.confirmState) {
    case 5:
    case 22:
      confirmMessage = "您确定读取存档并放弃当前游戏吗？";
      break;
    case 11:
      confirmMessage = "您尚未存盘，确定退出吗？";
      break;
    case 13:
      confirmMessage = "之前已有存档，您确定放弃并开始新游戏吗？";
      break;
    case 17:
      confirmMessage = "对不起，您没有之前的纪录。";
      break;
    case 19:
      confirmMessage = (state.sellMode) ? "您的卡片不足！"
          : "您的金钱不足！";
      break;
    case 21:
      confirmMessage = "之前已有存档，您确定覆盖吗？";
      break;
    case 25:
      confirmMessage = "您确定进行交易吗？";
      break;
    default:
      break;
    }
    drawDialog(g, confirmMessage, 40, Graphics.TOP | Graphics.HCENTER);
    drawSoftKeys(g, buttonLabels[0], buttonLabels[1]);
  }

  /**
   * Draws a 128-wide panel from top with wooden corners at the top-right and the rotated
   * bottom-left. Three drawBorder passes at insets 0, 1 and 2 form the frame. Exceptions are
   * swallowed, so a null text stops after the frame.
   */
  private void drawDialog(Graphics g, String info, int top, int hPos) {
    try {
      g.setColor(0xcccc99);
      g.fillRect(0, top + 2, 128, 45 + 2);
      g.drawImage(woodenPanel, 128 - 7, top, Graphics.TOP
          | Graphics.LEFT);
      DirectGraphics dg = DirectUtils.getDirectGraphics(g);
      dg.drawImage(woodenPanel, 0, top + 42, Graphics.TOP | Graphics.LEFT, DirectGraphics.ROTATE_180);
      g.setColor(0x666633);
      drawBorder(g, 0, top);
      g.setColor(0x999966);
      drawBorder(g, 1, top);
      g.setColor(0x666633);
      drawBorder(g, 2, top);
      g.setColor(0xffffcc);
      g.drawLine(3, top + 2, 3, top + 41);
      g.drawLine(3, top + 41, 7, top + 41);
      g.drawLine(7, top + 41, 7, top + 45);
      g.drawLine(7, top + 45, 128 - 3, top + 45);
      // Centred text wraps at ten characters around x 64, and anything else wraps at seven from x
      // 35.
      final int limiterX = hPos == (Graphics.TOP | Graphics.HCENTER) ? 64 : 35;
      final int chunkSize = hPos == (Graphics.TOP | Graphics.HCENTER) ? 10 : 7;

      g.setColor(0x333300);
      // Uses length / chunk + 1 lines. Sixteen characters with chunk 10 give 0..10 and 10..16. An
      // exact multiple adds an empty last line.
      int numLines = info.length() / chunkSize + 1;
      for (int i = 0; i < numLines; ++i) {
        // 每行输出固定字数
        final int to = (i + 1) * chunkSize > info.length() ? info
            .length()
            : (i + 1) * chunkSize;
        g.drawString(info.substring(i * chunkSize, to), limiterX,
            top + 6 + (i * fontHeight), hPos);
      }
    }
    catch (Exception e) {
    }
  }

  /**
   * Draws a two-line header, then visibleRows fan rows from scrollTop, stopping at entry 80. The
   * row at the list cursor gets a green band.
   */
  void drawFanList(Graphics g) {
    final int lineHeight = fontHeight + 1;
    final int left = 5;
    int y = 0;
    final int bg1 = 0x000000;
    final int bg2 = 0x29750b;
    final int fg = 0xffffff;
    g.setColor(bg1);
    g.fillRect(0, 0, 128, 128);
    g.setColor(fg);
    g.drawString("国标麻将番牌列表", 64, y, Graphics.TOP | Graphics.HCENTER);
    y = y + lineHeight;
    g.drawString("编号", left + 5, y, Graphics.TOP | Graphics.LEFT);
    g.drawString("名称", 64, y, Graphics.TOP | Graphics.HCENTER);
    g.drawString("番数", 123, y, Graphics.TOP | Graphics.RIGHT);
    y = y + lineHeight;
    for (int i = model.fanList.scrollTop; i < model.fanList.scrollTop + model.fanList.visibleRows
        && i < 80; i++) {
      if (i == model.fanList.cursor) {
        g.setColor(bg2);
        g.fillRect(0, y - 1, 128, lineHeight);
        g.setColor(fg);
      }
      g.drawString(String.valueOf(model.fanList.items[i].id), left + 8, y, Graphics.TOP | Graphics.LEFT);
      g.drawString(model.fanList.items[i].title, 64, y, Graphics.TOP | Graphics.HCENTER);
      g.drawString(String.valueOf(model.fanList.items[i].score), 128 - 10, y, Graphics.TOP
          | Graphics.RIGHT);
      y += lineHeight;
    }
    g.setColor(0xffffff);
    g.drawString("查看", 0, 128, Graphics.BOTTOM | Graphics.LEFT);
    g.drawString(buttonLabels[1], 128, 128, Graphics.BOTTOM | Graphics.RIGHT);
  }

  /**
   * Shows the selected fan's title and score, then its text wrapped at 128 / hanCharWidth
   * characters per line (10 when the width is 12), scrolled by subCursor and capped at 3. The
   * example hand below scrolls with the text.
   */
  public void drawFanDetail(Graphics g) {
    final int lineHeight = fontHeight;
    int y = 0;
    final int bgColor = 0x000000;
    final int fgColor = 0xffffff;
    g.setColor(bgColor);
    g.fillRect(0, 0, 128, 128);
    g.setColor(fgColor);
    ListItem fan = model.fanList.items[model.fanList.cursor];
    g.drawString(fan.title + ": " + String.valueOf(fan.score) + "番", 64, y, Graphics.TOP | Graphics.HCENTER);
    y += lineHeight;
    g.setClip(0, y, 128, 128 - y * 2);
    int len = fan.text.length();
    if (state.subCursor >= 3) {
      state.subCursor = 3;
    }
    int batch = 128 / hanCharWidth;
    for (int i = state.subCursor; i < fan.text.length() / batch + 1; ++i) {
      final int to = batch * i + batch > len ? len : batch * i + batch;
      g.drawString(fan.text.substring(batch * i, to), 0, lineHeight * (1 + i - state.subCursor), Graphics.TOP
          | Graphics.LEFT);
    }
    // Places the hand 20 px plus the full text height below the top, minus the scrolled lines, so
    // it moves with the text.
    y = 20 + lineHeight * (fan.text.length() / batch + 1) + lineHeight * -state.subCursor;
    // 有示例牌型时在说明下方画出
    if (fan.tiles[0] != -1) {
      // Counts tiles up to the first -1 marker or the end of the array.
      int count = 0;
      for (int i = 0; i < fan.tiles.length && fan.tiles[i] != -1; ++i) {
        count++;
      }
      DirectGraphics dg = DirectUtils.getDirectGraphics(g);
      // drawHandTiles draws nothing when resultCode is -1, so it is set to 0 for this call and
      // restored afterwards.
      byte attribute = model.resultCode;
      model.resultCode = 0;
      drawHandTiles(dg, count, fan.tiles, y);
      model.resultCode = attribute;
    }
    g.setClip(0, 0, 128, 128);
    g.drawString(buttonLabels[1], 128, 128, Graphics.BOTTOM | Graphics.RIGHT);
  }

  /**
   * The list is never scrolled. The cursor row is offset by state.frame and starts at y 30.
   */
  void drawHelpMenu(Graphics g) {
    drawScrollList(g, helpMenuItems, 30, 2, 0);
    // 光标
    g.drawImage(cursorImage, 18, (state.cursor - state.frame)
        * (14 + 2) + 30, Graphics.TOP | Graphics.LEFT);
    drawSoftKeys(g, buttonLabels[0], buttonLabels[1]);
  }

  /**
   * Loads the menu background on first use, then clamps subCursor to 0..length-5 and shows the
   * arrows. Lines are drawn at a 15 px pitch from y 18, clipped to 18..108. For a nine-line group,
   * subCursor stops at 4.
   */
  void drawHelpText(Graphics g) {
    int helpType = (MenuController.state == 39 ? 4
        : ((MenuController.state == 13) ? 5
            : MenuController.state - 40));
    g.setColor(0xcccc99);
    g.fillRect(0, 0, 128, 128);
    if (bgImage == null) {
      try {
        bgImage = Image
            .createImage("/res/menu_bg.png");
      } catch (Exception e) {
      }
    }
    g.drawImage(bgImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    DirectGraphics dg = DirectUtils.getDirectGraphics(g);
    dg.drawImage(bgImage, 128, 0, Graphics.TOP | Graphics.RIGHT, DirectGraphics.ROTATE_180);
    if (state.subCursor <= 0)
      state.subCursor = 0;
    else
      dg.drawImage(moreArrow, 64, 10, Graphics.TOP | Graphics.HCENTER,
          DirectGraphics.ROTATE_180);
    g.setColor(0x333300);
    if (state.subCursor + 5 > helpTexts[helpType].length)
      state.subCursor = helpTexts[helpType].length - 5;
    else
      g.drawImage(moreArrow, 64, 108, Graphics.TOP | Graphics.HCENTER);
    // 显示区域，防止文字覆盖底栏
    g.setClip(0, 18, 128, 90);
    for (int i = state.subCursor; i < helpTexts[helpType].length; i++) {
      g.drawString(helpTexts[helpType][i], 10, 31 + (i - state.subCursor) * 15 - 13,
          Graphics.TOP | Graphics.LEFT);
    }
    g.setClip(0, 0, 128, 128);
    // The menu key is drawn first, then every group except 4 covers it with the confirm and back
    // keys.
    drawSoftKeys(g, null, buttonLabels[2]);
    if (helpType != 4)
      drawSoftKeys(g, buttonLabels[0], buttonLabels[1]);
  }

  /**
   * Draws ten numbered rows from scores, plus names when given. The list moves up once the cursor
   * passes row 6, so the selected row stays seventh. Cursor 9 shifts it three lines. scores and
   * playerNames must hold at least ten entries.
   */
  void drawRankTable(Graphics g, int[] scores, String[] playerNames) {
    final int lineHeight = fontHeight + 1;
    final int spanX = 5;
    int y = 0;
    final int bgColor = 0x000000;
    final int bgColorHilite = 0x29750b;
    final int fgColor = 0xffffff;
    g.setColor(bgColor);
    g.fillRect(0, 0, 128, 128);
    g.setColor(fgColor);
    g.drawString("麻 将 英 雄 榜", 64, y, Graphics.TOP | Graphics.HCENTER);
    y += lineHeight;
    g.drawString("排名", spanX + 19, y, Graphics.TOP | Graphics.HCENTER);
    int scoreX = 104;
    g.drawString("番数", scoreX, y, Graphics.TOP | Graphics.HCENTER);
    if (playerNames != null)
      g.drawString("电话", 64, y, Graphics.TOP | Graphics.HCENTER);
    y += lineHeight;
    int bottom = 128 - lineHeight;
    g.setClip(0, y, 128, bottom - y);
    int rankY = y;
    if (state.cursor > 6)
      rankY -= ((state.cursor - 6) * lineHeight);
    for (int i = 0; i < 10; i++, rankY += lineHeight) {
      if (i == state.cursor) {
        g.setColor(bgColorHilite);
        g.fillRect(0, rankY - 1, 128, lineHeight);
        g.setColor(fgColor);
      }
      g.drawString(String.valueOf((i + 1)), 24, rankY, Graphics.TOP | Graphics.HCENTER);
      g.drawString(String.valueOf(scores[i]), 104, rankY, Graphics.TOP | Graphics.HCENTER);
      if (playerNames != null) {
        g.drawString(String.valueOf(playerNames[i]), 64, rankY, Graphics.TOP | Graphics.HCENTER);
      }
    }
    g.setClip(0, 0, 128, 128);
    g.drawString("查看", 0, 128, Graphics.BOTTOM | Graphics.LEFT);
    g.drawString(buttonLabels[1], 128, 128, Graphics.BOTTOM | Graphics.RIGHT);
  }

  /**
   * Sets resultCode to 0 so the win title and hand are drawn, then -1 afterwards. Because of this,
   * these rows always read as a win.
   */
  void drawPlayerStats(Graphics g, int index, boolean localStats) {
    model.resultCode = 0;
    // `localStats` picks the on-device records in gameData. Otherwise the rows come from rankList.
    // `index` must be a valid row in whichever set is used.
    drawResultTable(g, localStats ? state.gameData.fanCounts[index] : state.rankList.fanCounts[index],
        localStats ? state.gameData.scores[index] : state.rankList.scores[index],
        localStats ? state.gameData.fans[index] : state.rankList.fans[index]);
    drawHandTiles(DirectUtils.getDirectGraphics(g), localStats ? state.gameData.tileCounts[index] : state.rankList.tileCounts[index],
        localStats ? state.gameData.tiles[index] : state.rankList.tiles[index],
        (128 - 2 * selfTileImage.getHeight()) - fontHeight);
    model.resultCode = -1;
    g.setColor(0xffffff);
    g.drawString(buttonLabels[1], 128, 128, Graphics.BOTTOM | Graphics.RIGHT);
  }

  /**
   * Draws seven rows of rounds and names from rankList, so both arrays need at least seven
   * entries.
   */
  void drawFastestRank(Graphics g) {
    g.setColor(0x000000);
    g.fillRect(0, 0, 128, 128);
    final String title = "最快通关";
    int top = 0;
    g.setColor(0xffffff);
    g.drawString(title, 64, top, Graphics.TOP | Graphics.HCENTER);
    top = fontHeight + 3;

    g.drawString("名次", 24, top, Graphics.TOP | Graphics.HCENTER);
    g.drawString("对局数", 104, top, Graphics.TOP | Graphics.HCENTER);
    g.drawString("电话", 64, top, Graphics.TOP | Graphics.HCENTER);
    top += fontHeight + 3;
    for (int i = 0; i < 7; ++i) {
      g.drawString(String.valueOf(i + 1), 24, top + i * (fontHeight + 1), Graphics.TOP | Graphics.HCENTER);
      g.drawString(String.valueOf(state.rankList.rounds[i]), 104, top + i * (fontHeight + 1), Graphics.TOP | Graphics.HCENTER);
      g.drawString(String.valueOf(state.rankList.names[i]), 64, top + i * (fontHeight + 1), Graphics.TOP | Graphics.HCENTER);
    }

    g.drawString(buttonLabels[1], 128, 128, Graphics.BOTTOM | Graphics.RIGHT);
  }

  /**
   * Traces one closed outline of the dialog panel, inset by thickness. The top-right corner steps
   * down 4 px and out 5 px, and the bottom-left steps up and in by the same amounts. The outline
   * spans y top to top + 48.
   */
  void drawBorder(Graphics g, int thickness, int top) {
    g.drawLine(0 + thickness, top + thickness, 122 - thickness, top + thickness);
    g.drawLine(127 - thickness, top + 48 - thickness, 5 + thickness, top + 48 - thickness);
    g.drawLine(122 - thickness, top + thickness, 122 - thickness, top + thickness + 4);
    g.drawLine(5 + thickness, top + 48 - thickness, 5 + thickness, top + 44 - thickness);
    g.drawLine(122 - thickness, top + thickness + 4, 122 - thickness + 5, top + thickness + 4);
    g.drawLine(5 + thickness, top + 44 - thickness, 5 + thickness - 5, top + 44 - thickness);
    g.drawLine(122 - thickness + 5, top + thickness + 4, 122 - thickness + 5, top + 48 - thickness);
    g.drawLine(5 + thickness - 5, top + 44 - thickness, 5 + thickness - 5, top + thickness);
  }
}
