import java.io.DataInputStream;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class AppTHQswcw extends MIDlet implements PlayerListener, Runnable {

    public static int speed = 90;

    public static GameCanvas canvas;
    public static Display display;

    public static AppTHQswcw midlet;

    public static final Object lock = new Object();

    public static int frame;
    public static Graphics graphics;

    public static int clipDepth;
    public static int curHeight;

    private static int[] keyMap = new int[72];

    public static final int[] pathSlots = new int[20];

    public static final Object[] slotObjects = new Object[20];

    public static final int[] pathFlags = new int[20];

    public static int selectedSlot = -1;

    private static final byte[] flagBytes = new byte[20];

    private static boolean soundFlagA = true;

    private static boolean soundFlagB = true;

    private static int pendingIndex = -1;

    private static Object pendingPlayer;

    private static boolean soundPlaying;

    private static boolean soundLooping;

    private static int volumeLevel = 1;

    private static int volumeStep = 1;

    /**
     * drawSelection uses indices 131 to 145 for the board cells.
     */
    public static final String[] labels = new String[146];

    private static final int[] stringOffsets = new int[146];

    private static String resultText;

    public static int[] crcTable;

    public static DataInputStream audioStream;

    public static int cursorY3;

    public static int menuState;

    private static boolean dataFlagA;

    private static boolean dataFlagB;

    private static boolean dataFlagC;

    private static boolean dataFlagD;

    private static long seedTime;

    private static boolean dataFlagE;

    private static boolean dataFlagF;

    private static byte[][] outfitData;

    private static byte[][] outfitInfo;

    private static byte[][] paletteData;

    private static Image[] cachedImages;

    private static byte[] usedFlags;

    private static int outfitCount;

    private static boolean pendingSkip;

    private static byte[] pixelBuffer;

    private static int imageWidth;

    private static int imageHeight;

    private static boolean reuseFlag;

    private static byte[][] glyphAdvances;

    private static short[][] glyphRanges;

    private static byte[][] glyphMasks;

    private static short[][] glyphRangeOffsets;

    public static int[][] levelGrid;

    public static int[] moveCounts;

    public static int[] crcLookup;

    private static int lastCheck;

    public static int cacheA;

    public static int cacheC;

    public static int cacheD;

    public static int cacheE;

    private static Thread[] workerThreads;

    private static int workerCount;
    private static int workerIndex;

    public static int currentTick;

    /**
     * Volatile so a write from one thread is seen by the others.
     */
    public static volatile int gameState;

    public static int colWidth;

    public static int firstVisibleItem;

    public static boolean mapDirty;

    public static int currentValue;

    public static StringBuffer stringBuilder;

    public static int paused;

    public static boolean pausedB;

    public static boolean allUnlocked;

    public static boolean initD;

    public static boolean gameUrlValid;

    public static byte byteF;

    public static byte byteG;

    public static byte byteH;

    public static byte[] bufferK;

    public static byte[] bonusTable;

    public static int playerIndex;

    public static final int[] unitGoalX;

    public static final int[] unitGoalY;

    public static final int[] levelOrder;

    public static final int[] groupStates;

    public static final byte[] levelFlags;

    public static final int[] levelBonus;

    public static final int[] levelExtra;

    public static final int[] levelMeta;

    public static final int[] linkDelays;

    public static final int[] linkTargets;

    public static final int[] spawnXs;

    public static int[] tileWeights;

    public static int currentLink;

    public static int healthNow;

    public static int eventIndex;

    public static int healthMax;

    public static boolean missionHint;

    public static final int[] titleFrames;

    public static int leftLabelId;

    public static boolean fastMode;

    public static int hoverIndex;

    public static int cameraX;
    public static int cameraY;

    public static int soundReady;

    public static String labelText;

    public static int frameCounter;

    public static int levelNumber;

    public static int combo;

    public static boolean checkpointSaved;

    public static int currentItem;

    public static int currentKind;

    public static int maxStage;

    public static boolean ready;

    public static boolean dirtyFlag;

    public static boolean bossDefeated;

    public static String playerName;

    public static int playerScoreA;

    public static int playerScoreB;

    public static int pendingKey;

    public static boolean hoverFlag;

    public static int dragSlot;

    public static boolean inputOk;

    public static final int drawOffsetY;

    public static int boardLeft;
    public static int boardTop;
    public static int boardWidth;
    public static int boardHeight;

    public static int boardRight;
    public static int boardBottom;

    public static int viewMinX;
    public static int viewMaxX;
    public static int viewMinY;
    public static int viewMaxY;

    public static int hudX;
    public static int hudY;

    public static boolean inputLocked;

    public static int[] gradientColors;
    public static int gradientSteps;
    public static int gradientStart;
    public static int gradientEnd;

    public static int savedTouchX;
    public static int pendingX;
    public static int pendingY;
    public static int pendingDelay;

    public static int dragStartX;
    public static int dragStartY;

    public static int anchorX;
    public static int anchorY;

    public static int anchorYOffset;

    public static boolean animating;

    public static boolean titleVisible;

    public static int animTick2;

    public static boolean titleRedraw;

    public static boolean labelDirty;

    public static boolean statusDirty;

    public static String freeContentLabel;

    public static String freeContentUrl;

    public static boolean freeContentEnabled;

    private static boolean platformOpenedA;

    private static boolean platformOpenedB;

    public static boolean linkEnabled;

    public static String linkLabel;

    public static String linkUrl;

    public static int counterB;

    public static byte[] tileOrder;

    public static int stateTimer2;

    private static int pendingFlagBits;

    public static int pendingEffects;

    public static boolean waitingA;

    public static boolean waitingB;

    public static boolean dataLoaded;

    public static final void drawScreen() {
        Graphics gfx=graphics;
        // While busy, all three labels are flagged dirty, so they are repainted below this frame.
        if( isBusy() ) { setPendingDialogs(); setMode( 0 );}
        // Top-left grid coordinate that centres the camera. A camera grid x of 20 with boardWidth
        // 10 gives x = 15.
        int x=toGrid(cameraX) - boardWidth/2, y=toGrid(cameraY) - boardHeight/2;
        setBoard( boardLeft, boardTop, boardWidth, boardHeight );
        drawMapView(boardWidth, boardHeight, x, y);
        drawSprites( x, y );
        drawCursor(gfx, x, y);
        drawHud(x, y);
        drawEffects(gfx, x, y, 0);
        popRect();
        if( labelDirty ) {
            setColor2( gfx, 0 );
            int w=max(11, 0), h=max(13, 0);
            fillRect( gfx, 10 - w/2, 8 - h/2, w, h );
            drawPacked( 5348028852994062L );
            setMode( 0 );
            popRect();
            drawLeftLabel(); labelDirty=false;
            }
        if( statusDirty ) {
            drawPacked( 13792286749032460L );
            setMode( 0 );
            popRect();
            drawRightLabel(); statusDirty=false;
            }
        if( titleRedraw ) { drawPacked( 36873226246815758L ); setMode( 0 ); popRect(); drawTitleFrame(); titleRedraw=false; }
        if( missionHint ) {
            drawPacked( 281548002558133L );
            int index=levelIndexOf(levelNumber);
            // The mission line shows levelNumber minus the bonusTable entry for the level's index.
            byte progress=bonusTable[index];
            drawMessage( 1, new StringBuffer().append("Mission: ").append(index).append("(").append(levelNumber-progress).append(")  Level: ").append(levelNumber).toString() , 33 );
            popRect();
            }
    }

    public static final void setPendingDialogs() { titleRedraw=labelDirty=statusDirty=true; }

    public static final void showResult( int state, int a, int b ) {
        drawPanelBox( a, b );
        // The anchor appears only when a is greater than b. Equal values draw just the panel.
        if( a > b ) drawAnchor( 2252345285017658L, 23644692613169156L, 23644426325196804L, 0, 0, true, true, state );
        requestRedraw(true);
        }

    public static final void showCounterResult( int score, int maxScore ) {
        drawOverlayPanel( score, maxScore );
        // showIntro runs only when score strictly exceeds maxScore.
        if( score > maxScore ) showIntro();
    }

    public static final void drawOverlayPanel(int round, int remaining) {
        drawScreen();
        drawPanelIn( round, remaining, true );
        flushScreen();
    }

    public static final void drawPanelBox( int a, int b ) {
        drawScreen();
        drawPanelOut( a, b, true );
        flushScreen();
    }

    public static final void updateMission(boolean showBar, boolean showTime) {
        if( isBusy () ) {
            int barW=drawBackdrop(true, showBar, true);
            drawStatusBar( barW );
            if( showTime ) drawHint();
        }
        if( allUnlocked ) drawLabel(1);
        if( isBusy () ) flushScreen();
        }

    private static void drawHint() {
        // Nothing is drawn until animTick2 reaches 32.
        if( animTick2 < 32 ) return;
        drawBadge( graphics, 2, clipDepth - 41 - 10, 37 );
        if( allUnlocked ) {
            drawPackedAt( 2252070407176208L, 0, 0 );
            drawMessage( 1, getString( 123 ), 3 );
            popRect();
        }
    }

    private static void drawStatusBar( int leftX ) {
        int vital=stateId () == 16 ? 1 : 0, val=vital != 0 ? currentScore () : dragStartX, size=0 * (vital != 0 ? savedTouchX : dragStartX);
        if( vital != 0 && savedTouchX != val ) { size=interpolateX( size, 0 * val, timerValue () - pendingY, pendingDelay ); requestRedraw(true); }
        int x2=leftX + size;
        int endY=curHeight/2 + 49 ;
        drawBadge( graphics, 3, x2, endY );
        onEvent( size, 0, dragStartY );
    }

    public static void openFirstLink() { showHelp( freeContentLabel ); }
    public static boolean isFirstLinkEnabled() { return freeContentEnabled; }
    public final void launchFirstLink() {
        // platformRequest returns true when the MIDlet must exit before the request is served. Any
        // exception is swallowed and the flag keeps its previous value, which picks string 106 or
        // 105 in buildFirstLinkLabel.
        try { platformOpenedA =((MIDlet) this).platformRequest(freeContentUrl); } catch( Exception ex ) {}
        }
    public static void reloadFirstLink() { resetLinkState(); setQuitFlag(true); }
    public static void initScoreTable() {
        crcTable[ 0 ] = 128;
        // Integer division truncates. A getOffsetY of 0 throws ArithmeticException.
        crcTable[ 1 ] = 128 * scaleColor( elapsedTicks(), getOffsetY() ) / getOffsetY();
        restartStage();
    }

    public static void clearHover() { setQuitFlag(false); loadTables(); }
    public static String buildFirstLinkLabel() {
        setStatusText( null );
        if( platformOpenedA  ) stringBuilder.append( getString( 106 ) );
        else stringBuilder.append( getString( 105 ) );
        replacePlaceholder(stringBuilder, 0, freeContentUrl);
        return stringBuilder.toString();
        }

    public static void readFreeContentProperties() {
        // Only the exact, case-sensitive text "TRUE" enables the link. A missing property gives
        // null and leaves linkEnabled unchanged.
        if( "TRUE".equals( ( (MIDlet) midlet).getAppProperty("FreeContentLink-Enabled") ) ) linkEnabled=true;
        stringBuilder.setLength( 0 );
        stringBuilder.append( "FreeContentLink-MenuItem-" );
        stringBuilder.append( getLanguageCode() );
        // The label is read even when the link is disabled. The URL is read only when it is
        // enabled, otherwise linkUrl keeps its previous value.
        linkLabel=((MIDlet) midlet).getAppProperty( stringBuilder.toString() );
        if( linkEnabled ) {
            String lang=getLanguageCode();
            linkUrl=( (MIDlet) midlet ).getAppProperty( new StringBuffer(). append( "FreeContentLink-Url-" ).append( lang ).toString() );
            }
    }

    public static void reloadSecondLink() { resetLinkState(); setQuitFlag(true); }
    public static boolean isSecondLinkEnabled() { return linkEnabled; }
    public final void launchSecondLink() { try { platformOpenedB = ((MIDlet) this).platformRequest(linkUrl); } catch( Exception ex ) {} }
    public static void resetSecondHover() { setQuitFlag(false); loadTables(); }
    public static void initSecondScoreTable() {
        crcTable[ 0 ] = 128;
        crcTable[ 1 ] = 128 * scaleColor( elapsedTicks(), getOffsetY() ) / getOffsetY();
        restartStage();
    }
    public static void openSecondLink() { showHelp( linkLabel ); }
    public static String buildSecondLinkLabel() {
        setStatusText( null );
        if( platformOpenedB ) stringBuilder.append( getString( 106 ) );
        else stringBuilder.append( getString( 105 ) );
        replacePlaceholder(stringBuilder, 0, linkUrl);
        return stringBuilder.toString();
        }

    public static void showPanelA() { setMode(0); }
    public static void refreshA() { restartStage(); }
    public static void refreshB() { restartStage(); }
    public static void showPanelB() { setMode(0); }
    public static void refreshC() { restartStage(); }
    public static void refreshD() { restartStage(); }

    public final void advanceTurnA() { countAction(); resetGame(); }
    public final void advanceTurnB() { countAction(); resetGame(); }
    public static void showOptionsA() { showStageInfo(0, null, null, true); }
    public static void showOptionsB() { showStageInfo( 1, getString( allUnlocked ? 64 : 65 ), null, true ); }
    public static void showOptionsC() { showStageInfo( 1, getString( 68 ), null, true ); }
    public static void showOptionsD() { showStageInfo( 2, getString( 73 ), getString( 68 ), true ); }
    public static void showOptionsE() { showStageInfo( 1, getString( 67 ), null, true ); }
    /**
     * animTick2 advances only while not paused, which freezes the hint delay and the cell pulse
     * during a pause.
     */
    public static void countAction() { if( !isPaused() ) animTick2++; }
    public final void handleOptionA() { countAction(); showTextWithTitle( getString( 18 ), getString( 35 ) ); }
    public final void handleOptionB() { countAction(); clearScreen(false); }
    public final void handleOptionC() { countAction(); showTextPage( getString( 69 ), false ); }
    public final void handleOptionD() { countAction(); clearScreen(false); }
    public final void handleOptionE() { countAction(); showTextPage( getWorldText( cacheD ), false ); }
    public final void handleOptionF() { countAction(); showTextWithTitle( getString( 17 ), getString( 31 ) ); }
    public final void handleOptionG() { countAction(); resetGame(); }
    public final void handleOptionH() {
        drawScreen();
        updateSpinner();
    }

    private static void updateSpinner() {
        // Progress stays 0 for the first 100 ticks, then lags by 100: 350 elapsed shows 250 of
        // 500.
        if( dirtyFlag ) { int elapsed=elapsedTicks(), a; drawPanelIn( ( (a=elapsed) < 100 ) ? 0 : ( a - 100 ), 500, false ); }
        if( !isBusy() ) return;
        drawSpinner(0, 8, false);
    }

    public static String getTitleText() { return getString( 32 ); }
    public final String getLabelText() { return getDifficultyText(); }

    public static void showHelpTitle() { showTextWithTitle( getString( 15 ), getString( 32 ) ); }
    /**
     * The sound plays once, on the eleventh call, since stateTimer2 is only incremented here.
     */
    public static void advanceScene() { showResult(1, elapsedTicks(), 400); if( stateTimer2 == 10 ) playResultSound(); stateTimer2++; }
    public static void refreshE() { restartStage(); }
    public static void refreshF() { restartStage(); }
    public static void refreshG() { restartStage(); }
    public final void paintFrame() {
        countAction();
        drawBackground();
        showDialog(0, 0, null, null, true);
        drawBoard(true);
        // This must be undone by the matching translate below, or everything drawn later shifts
        // down 3 pixels.
        graphics.translate( 0,3 );
        if( isCurrentUnlocked () ) showLevelResult( 1 );
        else renderPlayerPanel( 1 );
        graphics.translate( 0,-3 );
        drawFooter();
    }

    public static final void drawBackground() {
        setColor2( graphics, 0 ); fillRect( graphics, 0, 120, 176, 15 );
        fillGradientBar( graphics, 0, 134, 176, 67, 0, 2368321 );
    }

    private static void drawFooter() {
        if( !isBusy() ) return;
        showMessage( 2368321 );
        flushScreen();
    }

    public static final void drawBoard(boolean appear) {
        int sel=toLevelIndex(cacheE);
        int top=clipDepth/2;
        setColor2( graphics, 2236463 ); fillRect( graphics, 0, 0, 176, 121 );
        // A fixed seed gives the same star field every frame.
        Clock.SeededRandom.setSeed( 100L );
        // scattered star field behind the map
        for( int i=30; --i >= 0; ) {
            int chance=randomMod(100);
            // (100 - chance)/100 is 1 only when chance is 0 or below, shifting that star one
            // pixel. The % 176 wraps it back onto the screen.
            int x=(176 + randomMod(176) + (100 - chance)/100) % 176;
            int y=randomMod(120);
            // Every seventh star with chance under 50 is drawn as a plus. Odd indices stop there;
            // even ones also get a pale centre pixel.
            if( chance < 50 && i % 7 == 0 ) { setColor2( graphics, 3819971 ); fillRect( graphics, x - 1, y, 3, 1 ); fillRect( graphics, x, y - 1, 1, 3 ); if( (i & 1) != 0 ) continue; setColor2( graphics, 11184810 ); }
            else setColor2( graphics, ( chance < 50 ) ? 3819971 : ( chance < 70 ) ? 1974605 : 789793 );
            fillRect( graphics, x, y, 1, 1 );
            }
        drawSlotRow(0, top, 50, 176, 99, sel ); drawSlotRow(1, top, 50, 176, 99, sel ); drawSlotRow(2, top, 50, 176, 99, sel );
        if( appear ) {
            drawSlotCell( sel, 7, 176, 99, pickCellColor(sel) );
            drawSelection(sel, 120);
            }

        }

    private static void drawSelection(int num, int height) {
        int blinked=currentTick % 4, k=255, x=colWidth, y=firstVisibleItem, color2=2236962;
        int c1=16768307, c2=16777130;
        // currentTick % 4 maps to 0, 85, 170 and 256 before sinMul.
        blinked=sinMul( 256 * blinked / 3, k );
        int color=blendColors( c1, c2, blinked );
        // Four crosses offset by one pixel in the dark colour outline the bright cross drawn over
        // them.
        drawCross( x - 1, y, color2 ); drawCross( x + 1, y, color2 ); drawCross( x, y - 1, color2 ); drawCross( x, y + 1, color2 );
        drawCross( x, y, color );
        // String ids start at 131 per cell. Cell 14 uses 145, the last index of labels.
        String s=getString( 131 + num );
        measureText( 1, s, 88, height - 6 + 0 + 0 + 0, 33 );
    }

    private static void drawSlotRow(int r, int top, int aa, int right, int diff, int sel) {
        initTileOrder();
        for( int i=bufferK[ r ]; --i >= 0; ) {
            int cell=sumSectionLength( r, i );
            // The selected cell is skipped here and drawn last by drawBoard, which leaves its
            // centre in colWidth and firstVisibleItem.
            if( cell == sel ) continue;
            drawSlotCell( cell, 7, right, diff, pickCellColor(cell) );
            }
        }

    public static final void drawCross(int cx, int cy, int color) {
        setColor2( graphics, color );
        drawVLine( graphics, cx-6, cy-6, cy-2 );drawHLine( graphics, cx-6, cy-6, cx-2 );drawVLine( graphics, cx+6+1, cy-6, cy-2 );drawHLine( graphics, cx+3, cy-6, cx+6+1 ); // top
        drawVLine( graphics, cx-6, cy+2, cy+6+1 );drawHLine( graphics, cx-6, cy+6+1, cx-2 );drawVLine( graphics, cx+6+1, cy+2, cy+6+1 );drawHLine( graphics, cx+3, cy+6+1, cx+6+1 ); // bottom
        }

    public static final int pickCellColor(int cell) {
        boolean done=isItemAvailable(cell), cont=isFlagSet(cell);
        int color=done ? 11184810 : cont ? 3364351 : 3407667;
        // Cells that are neither available nor flagged pulse with factor 170, 198, 226 or 255.
        // Adding the cell number puts neighbouring cells out of step.
        if( !done && !cont ) return blendColors( 0, color, 170 + 85*( ( cell + animTick2 ) % 4 )/3 );
        return color;
        }
    private static final void drawSlotCell(int num, int amplitude, int imageWidth, int imageHeight, int color) {
        // The seed depends only on the cell number, so each cell's jitter is the same every frame.
        // This also overwrites the star-field sequence seeded in drawBoard.
        Clock.SeededRandom.setSeed( (num<<3) + 33388 );
        // Cells sit on a 4x4 grid taken from tileOrder. Entry 14 would map to row 3, column 2; it
        // is moved to column 3, so that slot stays empty.
        int secY=tileOrder[num]/4, secX=tileOrder[num]%4;
        if( secY == 3 && secX == 2 ) secX++;
        // With width 176 and amplitude 7: x = 9 + secX*43 + randomMod(26), since (176-15)/4 = 40
        // and 40 - 14 = 26.
        int x=2 + amplitude + secX*(imageWidth - 4)/4 + randomMod( (imageWidth - 15)/4 - 2*amplitude );
        // With height 99 and amplitude 7: y = 9 + secY*63/4 + randomMod(9). For row 3 that is 9 +
        // 47.
        int y=2 + amplitude + secY*(imageHeight - 36)/4 + randomMod( (imageHeight - 5)/4 - 2*amplitude );
        int outer=amplitude + 2;
        setColor2( graphics, 0 ); fillCircle( graphics, x-outer/2, y-outer/2, outer, outer );
        setColor2( graphics, color ); fillCircle( graphics, x-amplitude/2, y-amplitude/2, amplitude, amplitude );
        // The last cell drawn leaves its centre here. drawSelection reads it, so the selected cell
        // has to be drawn right before it.
        colWidth=x; firstVisibleItem=y;
        }
    private static void initTileOrder() {
        if( tileOrder==null ) {
            // Built once. It holds each of 0..14 exactly once, so no two cells share a grid slot.
            tileOrder = new byte[ 15 ];
            tileOrder[ 0 ] = 4;
            tileOrder[ 1 ] = 8;
            tileOrder[ 2 ] = 5;
            tileOrder[ 3 ] = 1;
            tileOrder[ 4 ] = 6;
            tileOrder[ 5 ] = 14;
            tileOrder[ 6 ] = 11;
            tileOrder[ 7 ] = 7;
            tileOrder[ 8 ] = 9;
            tileOrder[ 9 ] = 12;
            tileOrder[ 10 ] = 0;
            tileOrder[ 11 ] = 13;
            tileOrder[ 12 ] = 3;
            tileOrder[ 13 ] = 10;
            tileOrder[ 14 ] = 2;
            }
        }

    public static void showMissionA() { showResult(1, 10 + elapsedTicks(), 10); }
    public static void showMissionB() {
        // showResult draws the anchor only when its first value exceeds the second, so the fixed
        // 310 against 300 always draws it.
        showResult(1, frameCounter - hoverIndex > 10 ? elapsedTicks() : 310, 300);
        if( stateTimer2==10 ) { if( isLastInWorld(currentItem) && currentKind == 14 ) stopSound(); else playSoundSeven(); }
        stateTimer2++;
    }
    public static void showMissionC() { showStageInfo( 2, getString( 83 ), getString( 68 ), true ); }
    public static void refreshH() { restartStage(); }
    public final void showBlockA() { setPendingDialogs(); showTextBlock(getWorldText( cacheD ), true); if( isBusy() ) flushScreen(); drawAnchor( 8444468352909437L, 23644641073561604L, 23644087022780420L, 0, 0, false, false, -1 ); }
    public static void showBlockB() { drawScreen(); drawPanelIn( counterB, 7, true ); showDialog(0, 1, getString(67), null, true); flushScreen(); }
    public static void showBlockC() { if( isBusy() ) { drawScreen(); clearScreen(false); flushScreen(); } }
    public static void refreshI() { restartStage(); }
    public static void showBlockD() { drawScreen(); drawPanelIn( counterB, 7, true ); showDialog(0, 0, null, null, false); flushScreen(); }
    public static void showBlockE() { drawScreen(); drawPanelIn( counterB, 7, true ); showDialog(0, 1, getString(76), null, false); flushScreen(); }
    public static void showDialogA() { showTextAndFlush(getString(19), getString(34)); }
    public static void showDialogB() { showTextAndFlush(getString(20), getString(36)); }
    public static void showDialogC() { showTextAndFlush(getString(16), getString(33)); }
    public static void resetTimerA() { countAction(); setMode(0); drawRadarBlips( false ); requestRedraw(true); }
    public static void showResultA() { showResult( 1, 10 + elapsedTicks(), 10 ); }
    public final void handleOptionI() { countAction(); resetGame(); }
    public static void pauseA() { pauseGame( false ); }
    public final void showIntroB() { countAction(); drawScreen(); drawPanelOut(1, 1, true); drawPacked(519702577218L); drawRadarBlips(true); popRect(); requestRedraw(true); }
    public static void refreshJ() { restartStage(); }
    public static void showChoiceA() { updateMission(true, true); showDialog2( 1, 0, getString( 68 ), null, anchorY, false ); showStageInfo( 2, getString( 76 ), getString( 68 ), true ); }
    public static void showTextLinkA() { showTextWithSub( getString(92), null); }
    public final void handleOptionJ() { countAction(); showTextPage( getString( 84 ), false ); }
    public final void handleOptionK() { countAction(); clearScreen(false); }
    public final void handleOptionL() { countAction(); showTextPage( getString( 85 ), false ); }
    public final void handleOptionM() { countAction(); clearScreen(false); }
    public static void showEndScreen() { countAction(); setMode(0); fillGradientBar( graphics, 0, 148, 176, 73, 0, 2368321 ); drawBoard(true); showIntro(); flushScreen(); }

    public final void dispatchFlag(int flag) {
        switch( flag ) {
            case 1: loadLevelHeader(); break;
            case 2: saveLanguageRecord( "gd" ); break;
            case 4: loadLanguageRecord("gd"); break;
            case 8: saveLanguageRecord( "swcwgf" ); return;
            case 16: clearState(); break;
            case 32: loadLanguageRecord("swcwgf"); break;
            case 64: initGame(); return;
            // Order matters: state is cleared and reset before both records are saved.
            case 128: clearState(); resetTurnState(); saveLanguageRecord( "swcwgf" ); saveLanguageRecord( "gd" ); break;
            // The property keys include the language code, so they are re-read after the language
            // changes.
            case 256: setLanguageAndReload(cacheC); readFreeContentProperties(); break;
            case 0x1000000: return;
            case 0x2000000: return;
        }
    }

    /**
     * Clears the bit before the caller dispatches it, so a handler may set the same bit again.
     * Each consumed flag adds one to crcTable[1]; an unset bit changes nothing.
     */
    public static boolean consumeFlag(int bit) {
        boolean flag=( pendingFlagBits & bit ) != 0;
        if( flag ) { pendingFlagBits &= (~bit); crcTable[ 1 ]++; }
        return flag;
        }

    /**
     * Handles at most one flag per call, lowest bit first, so 128 (clear and save) runs before 256
     * (language) when both are pending. Returns true only once every bit is cleared, so callers
     * keep calling until then.
     */
    public final boolean processPendingFlags() {
        // handles at most one pending flag per call
        for( int i=0; i < 32; i++ ) {
            int flag=1 << i;
            if( consumeFlag( flag ) ) { dispatchFlag(flag); break; }
            }
        if( pendingFlagBits==0 ) return true;
        return false;
        }

    public static int collectFlags() {
        // Only the low 24 bits are taken, so 0x1000000 and 0x2000000 never enter pendingFlagBits
        // this way. The delay grows by bitCount(effects), e.g. 2 for effects 0x81.
        int effects=pendingEffects & 0xffffff, delay=0;
        if( effects != 0 ) { pendingFlagBits |= effects; delay += bitCount(effects); }
        return delay;
        }

    public static void setStateA() { setScreenState( getFlags() | 1, 37, false ); }
    public static void setStateB() { setScreenState(getFlags(), 128, true ); }
    public static void setStateC() { setScreenState( 3073, 0, true ); }
    public static void setStateD() { setScreenState( getFlags(), 32, true); }
    public static void setStateE() { setScreenState( computeStateFlags(), 64, true); }
    public static void setStateF() { setScreenState( 2049, 0, false); }
    public static void setStateG() { setScreenState( 2051, 512, true); }
    public static void setStateH() { setScreenState(getFlags(), 8, true ); }
    public static void setStateI() { setScreenState(getFlags(), 2, true ); }
    public static void setStateJ() { setScreenState( 128, 0, true ); }
    /**
     * A transition counts only while pausedB is false. In the first 1000 elapsed ticks such a call
     * returns early: waitingA is already cleared, but waitingB and pendingEffects stay as they
     * were, so the change has to be requested again.
     */
    public static final void setScreenState(int mask, int flags, boolean transition) {
        boolean a=(transition && !pausedB);
        if( waitingA ) { if( a ) resumeGame(1000); waitingA =false; }
        if( a && elapsedTicks() < 1000 ) return;
        if( waitingB ) { if( a ) pauseGame2(); waitingB =false; }
        AppTHQswcw.pendingEffects=flags;
        // pendingEffects is set before applyScreenState and cleared only when that returns true. A
        // success also re-arms both waiting flags for the next call.
        if( applyScreenState( mask) ) { AppTHQswcw.pendingEffects=0; waitingA =true; waitingB =true; clearPointer(); clearKeys(); setPendingKey(75); }
        }
    public static void setStateK() { setScreenState( getFlags(), 256, true ); }
    public static void setStateL() { setScreenState( getFlags(), 0, true ); }
    public static final int computeStateFlags() {
        int state=0x80d, par=levelParOf(levelNumber), flag;
        if( isSpecialTheme () ) flag=0x08000000;
        else if( par == 0 ) flag=0x0040;
        else if( par == 1 ) flag=0x0010;
        else flag=0x0020;
        // The shift binds tighter than the ors, so this is state | flag | (0x1000 << index). Index
        // 2 gives 0x4000. Index 15 lands on the special-theme bit 0x08000000, and index 19 reaches
        // the sign bit.
        return state | flag | 0x1000 << levelIndexOf(levelNumber);
        }

    public void startGame() {
        initialize();
    }

}
