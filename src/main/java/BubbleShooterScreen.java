import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

///////////////////////////////////////////////////////////////////////////
//   ゲームクラス
///////////////////////////////////////////////////////////////////////////
final public class BubbleShooterScreen {
    public int stage; // 初期化状態

    // リソース
    static {
        String[] backgroundNames = {
            "background-01.png", "background-02.png", "background-03.png",
            "background-04.png", "background-05.png", "background-06.png",
            "background-07.png", "background-08.png", "background-09.png",
            "background-10.png"
        };
    }

    protected int moveCount;

    private Board board;
    public GameCanvas launcher;
    GameCanvas[] launchQueue;
    int[] nextQueue = new int[10];
    private int cursorCol, cursorRow;
    private GameCanvas flyingBubble;
    private int bubbleKind;

    // モード変数
    public int mode;
    public boolean bubbleInFlight;
    public boolean stalled;
    public boolean guideActive;
    private boolean guideHidden;
    public boolean boardEmpty;
    public boolean dropWait;
    private boolean pointerFlip;
    private int pointerFrame;
    private int pointerFrameCount;
    private int angleStep;
    private int panelTop;
    private int panelLeft;
    private int panelBottom;
    private int barWidth;
    private int panelHeight;

    // 壁関連の変数
    int barThickness;
    int sideMargin;
    int screenWidth;
    int screenHeight;

    // 発射台の位置
    private int originX, originY;
    private int spawnX, spawnY;

    // 狙いの方向
    private int rotationAngle;
    private int aimX, aimY;
    private int aimSide;
    static final int // 狙い方向が壁に当たった場合に表示するマーカーの方向
    SIDE_LEFT = 0,
    SIDE_TOP = 1,
    SIDE_RIGHT = 2;

    // 狙い先
    private int pathEndX, pathEndY;

    // 弾関連の変数
    public boolean specialNext;
    boolean animating;
    private boolean tutorialPending;
    private long tutorialDeadline;
    int randomRange = 3;

    // タイムキー処理
    private int nextBonusTime;
    private int timeBonusBase;
    final static int FIRST_BONUS_DELAY = 10000;

    // スコアカウンター
    private int pendingPoints;
    private int fillTarget;
    private int fillDisplayed;
    private boolean draining;
    private boolean hintShown;
    private int popStreak;
    private boolean showElapsedTime;
    boolean timeWarned;

    // Layout/timing state
    int timeoutAt;
    private int lastMoveTime;
    private int powerBarLevel;
    private int moveInterval;
    private int frameCounter;
    boolean tallyActive;
    long tallyStart;
    public boolean gaugeFull;
    final static int HEAT_THRESHOLD = 65;

    // 撃墜数、破裂数とスコアの調整
    int hitCount;
    int recentHits;
    int recentHitScore;
    int recentHitSumX, recentHitSumY;
    int hitWindowEnd;
    int popCount;
    int popScore;
    int popSumX, popSumY;
    int popWindowEnd;
    boolean scoringStopped;

    // コンボ、ボーナス、リンク
    int comboStreak;
    int bonusCombo;
    int bonusLink;

    // メッセージ/ヒント制御
    int messageUntil;
    boolean messageVisible;
    String message;
    private final int[] spawnBaseDelays = {12000, 11000, 10000, 9000, 8000, 7000};
    private final int[] intervalsSingle = {12000, 11000, 10000, 9000, 8000, 7000};
    private final int[] intervalsDaily = {15000, 14000, 13000, 12000, 11000, 10000, 9000, 8000, 7000, 6000};
    // 詰めたテーブル: シャーマンの種類、levelTable、ヒートの増分 (設計は tools/resources.py)
    static final String TABLES = "\u0003\u0000\u0001\u0002\u0032\u0000\u0010\u0020\u0000\u0010\u0001\u0011\u0021\u0001\u0011\u0002\u0012\"\u0002\u0012\u0003\u0013\u0023\u0003\u0013\u0004\u0014\u0024\u0004\u0014\u0005\u0015\u0025\u0005\u0015\u0006\u0016\u0026\u0006\u0016\u0007\u0017\u0027\u0007\u0017\u0008\u0018\u0028\u0008\u0018\u0009\u0019\u0029\u0009\u0019\u0002\u0000\u0002\n\u0006\u0006\u0005\u0005\u0005\u0004\u0004\u0004\u0003\u0003";

    private final static byte levelBubbleTypes[][] = {
        readPackedBytes(55, TABLES),
        readPackedBytes(0, TABLES),
        readPackedBytes(0, TABLES),
        {1},
        readPackedBytes(55, TABLES),
        readPackedBytes(0, TABLES)};
    private static final byte levelTable[] = readPackedBytes(4, TABLES);

    private static final short dropTablesSingle[][] = {
        {},
        {20 << 8 | 24},
        {20 << 8 | 24, 20 << 8 | 15},
        {20 << 8 | 24, 20 << 8 | 15, 20 << 8 | 9},
        {20 << 8 | 24, 20 << 8 | 15, 20 << 8 | 9, 20 << 8 | 17},
        {20 << 8 | 24, 20 << 8 | 15, 20 << 8 | 9, 20 << 8 | 17, 20 << 8 | 16},
    };

    private static final short dropTablesDaily[][] = {
        {20 << 8 | 24},
        {20 << 8 | 24},
        {20 << 8 | 24, 20 << 8 | 17},
        {20 << 8 | 24, 20 << 8 | 17},
        {20 << 8 | 24, 20 << 8 | 17, 20 << 8 | 11},
        {20 << 8 | 24, 20 << 8 | 17, 20 << 8 | 11},
        {20 << 8 | 24, 20 << 8 | 17, 20 << 8 | 11, 20 << 8 | 16},
        {20 << 8 | 24, 20 << 8 | 17, 20 << 8 | 11, 20 << 8 | 16},
        {20 << 8 | 24, 20 << 8 | 17, 20 << 8 | 11, 20 << 8 | 16, 20 << 8 | 12},
        {20 << 8 | 24, 20 << 8 | 17, 20 << 8 | 11, 20 << 8 | 16, 20 << 8 | 12},
    };

    private static final short bonusTablesSingle[][] = {
        {},
        {30 << 8 | 14},
        {30 << 8 | 14, 20 << 8 | 8},
        {30 << 8 | 14, 20 << 8 | 8, 20 << 8 | 10},
        {30 << 8 | 14, 20 << 8 | 8, 20 << 8 | 10, 20 << 8 | 12},
        {30 << 8 | 14, 20 << 8 | 8, 20 << 8 | 10, 20 << 8 | 12, 20 << 8 | 13},
    };
    private static final short bonusTablesDaily[][] = {
        {},
        {},
        {20 << 8 | 14},
        {20 << 8 | 14},
        {20 << 8 | 14, 10 << 8 | 8},
        {20 << 8 | 14, 10 << 8 | 8},
        {20 << 8 | 14, 10 << 8 | 8, 20 << 8 | 13},
        {20 << 8 | 14, 10 << 8 | 8, 20 << 8 | 13},
        {20 << 8 | 14, 10 << 8 | 8, 20 << 8 | 13, 20 << 8 | 10},
        {20 << 8 | 14, 10 << 8 | 8, 20 << 8 | 13, 20 << 8 | 10},
    };
    boolean tipEnabled;
    private int hitCol, hitRow;
    boolean aimInvalid;

    // 乱数ベースの難易度テーブル
    private final static int timeWeights[] = {3, 3, 4, 4, 5, 5, 5, 5, 6, 6};
    private final static int[] specialBubbleTable = {
        40, 18, 21, 18,
        41, 10, 13, 10,
        42, 15, 9, -1,
        43, 7, 14, 7,
        44, 8, 12, 16,
    };

    private final byte[] heatGains = readPackedBytes(58, TABLES);

    private Image launcherImage, limitBarImage; // 発射台画像

    // 発射台のポインター
    private SpriteSet pointerSprites;

    int nextDropTime;
    public int phase;
    public int startTime;
    public int shotCount;

    int score;
    int rescueCount;
    boolean hasLivesLeft;

    protected final static int
    REWARD_BOARD_CLEAR_TIME = 500;

    protected final void onBubbleLanded(GameCanvas bubble) {
        if (scoringStopped){
            return;
        }
        popCount++;
        popSumX += bubble.column;
        popSumY += bubble.cursorY;
        popWindowEnd = GameCore.getGameTime() + 1000;
        popScore += 20;
        score += 20;
    }

    protected final void onHit(GameCanvas bubble) {
        if (scoringStopped || bubble.kind == 17) {
            return;
        }
        hitCount++;
        recentHits++;
        recentHitSumX += bubble.column;
        recentHitSumY += bubble.cursorY;
        hitWindowEnd = GameCore.getGameTime() + 1000;
        recentHitScore += 10;
        int hitScore = 10;
        if (comboStreak > 2) {
            hitScore = 10 + 10 * (comboStreak - 2);
        }
        if (bonusCombo > 0) {
            hitScore += 10 * bonusCombo;
        }
        if (bonusLink > 1) {
            hitScore += 10 * (bonusLink - 1);
        }
        score += hitScore;
    }

    private void showMessage(String text, int duration) {
        messageUntil = GameCore.getGameTime() + duration;
        message = text;
    }

    BubbleShooterScreen(int startMode) {
        mode = startMode;
        setMoveInterval(mode == 0);
    }

    // レベルテーブルの上位4ビットを取得する
    public static int getLevelHigh(int level, int difficulty) {
        return levelTable[level * 5 + difficulty] >> 4 & 0xf;
    }

    // 文字列に詰めたバイト列を展開する（先頭の文字が長さ）
    public static byte[] readPackedBytes(int offset, String data) {
        int length = data.charAt(offset);
        byte[] bytes = new byte[length];
        int index = offset + 1;
        for (int i = 0; i < length; i++) {
            bytes[i] = (byte) data.charAt(index);
            index++;
        }
        return bytes;
    }

    // 経過時間を文字列にして取得する(MM:SS)
    static String formatTime(int elapsed, boolean withFrames) {
        int subSeconds = elapsed * 60 / 1000 % 60;
        int elapsedSeconds = elapsed / 1000;
        int minutes = elapsedSeconds / 60;
        int seconds = elapsedSeconds % 60;
        String elapsedTime = "";
        if (minutes < 10) {
            elapsedTime = new StringBuffer().append("").append("0").toString(); // 必要ならゼロ埋め
        }
        elapsedTime = new StringBuffer().append(elapsedTime).append(minutes).append(":").toString();
        if (seconds < 10) {
            elapsedTime = new StringBuffer().append(elapsedTime).append("0").toString(); // 必要ならゼロ埋め
        }
        elapsedTime = new StringBuffer().append(elapsedTime).append(seconds).toString();
        if (withFrames) {
            elapsedTime = new StringBuffer().append(elapsedTime).append(":").toString();
            if (subSeconds < 10) {
                elapsedTime = new StringBuffer().append(elapsedTime).append("0").toString(); // 必要ならゼロ埋め
            }
            elapsedTime = new StringBuffer().append(elapsedTime).append(subSeconds).toString();
        }
        return elapsedTime;
    }

    private void goToResultScreen() {
        if (mode == 1) {
            boolean won;
            if (phase == 2) {
                won = true;
            } else {
                won = false;
            }
            GameCore.resultWon = won;
            GameCore.resultMoves = moveCount;
            GameCore.resultShots = shotCount;
            GameCore.resultPopStreak = popStreak;
            GameCore.resultTime = GameCore.getGameTime() - startTime;
            GameCore.resultScore = score;
            GameCore.pendingLevel = 19;
        }
        if (mode == 0) {
            GameCore.pendingLevel = 18;
        }
        if (mode == 2) {
            GameCore.pendingLevel = 22;
        }
        GameCore.setState(4);
        GameCore.setRunning(true);
        GameCore.saveGame();
        GameCanvas.playSound(0, 1, true);
    }

    final void updateBestScore(boolean save) {
        if (mode == 0) {
            if (score > GameCore.hintsUsed) {
                if (save) {
                    GameCore.hintsUsed = score;
                }
                if (GameCore.hintsUsed > GameCore.statA) {
                    GameCore.statA = GameCore.hintsUsed;
                }
            }
        } else if (mode == 1) {
            if (score > GameCore.statC) {
                GameCore.statC = score;
            }
        } else if (score > GameCore.playCount) {
            if (save) {
                GameCore.playCount = score;
            }
            if (GameCore.playCount > GameCore.statB) {
                GameCore.statB = GameCore.playCount;
            }
        }
        GameCore.saveGame();
    }

    public static String getMapFileName(int level, int difficulty) {
        int mapIndex = levelTable[level * 5 + difficulty] & 15;
        return new StringBuffer().append("").append(mapIndex).append(".map").toString();
    }

    public final void startLevel() {
        // メッセージ/ヒント制御
        messageUntil = -1;
        GameCore.setRunning(true);
        fillTarget = 0;
        fillDisplayed = 0;
        gaugeFull = false;
        tutorialPending = false;
        tutorialDeadline = System.currentTimeMillis() + 3000;
        startTime = GameCore.getGameTime(); // 開始時刻を記録する
        updateDifficulty();
        if (mode == 0) {
            int world = GameCore.level;
            int level = GameCore.lives;
            String mapName = new StringBuffer().append("").append(world).append("").append(level).append(".map").toString();
            board.loadLevel(mapName, nextQueue);
            setTimeout(-1);
            showElapsedTime = false;
            showMessage(new StringBuffer().append(GameCore.getText(25)).append(" ").append(GameCore.level).append(".").append(GameCore.lives).toString(), 3000);
            messageVisible = true;
            if (GameCore.level == 1 && GameCore.lives == 1 || GameCore.level == 1 && GameCore.lives == 9) {
                tutorialPending = true;
            }
            boolean enabled;
            if (rescueCount < 2) {
                enabled = false;
            } else {
                enabled = true;
            }
            tipEnabled = enabled;
        } else if (mode == 2) {
            board.buildBoard(5);
            cancelTimeout();
            showElapsedTime = false;
            showMessage(new StringBuffer().append(GameCore.getText(23)).append(" ").append(GameCore.arcadeStage + 1).append(".").append(GameCore.arcadeRound + 1).toString(), 3000);
            messageVisible = true;
            if (GameCore.arcadeStage == 0 && GameCore.arcadeRound == 0) {
                tutorialPending = true;
            }
        } else {
            board.buildBoard(5);
            cancelTimeout();
            showElapsedTime = true;
            showMessage(GameCore.getText(33 + GameCore.timedLevel), 3000);
            messageVisible = true;
            if (GameCore.timedLevel == 0) {
                tutorialPending = true;
            }
        }
        GameCore.resetEffects();
        board.resolveGroups(false);

        flyingBubble = null;
        nextDropTime = GameCore.getGameTime() + moveInterval;
        phase = 0;
        rotationAngle = 0;
        setAngle(rotationAngle);
        computeAimTarget();
        launchQueue = new GameCanvas[5];
        int queueX = originX;
        int queueY = originY;
        for (int i = 0; i < launchQueue.length; i++) {
            GameCanvas bubble = new GameCanvas(board);
            bubble.setType(nextBubble());
            bubble.setPosition(queueX, queueY);
            launchQueue[i] = bubble;
            queueX += board.cellWidth;
        }
        updateAim();
        board.reset();

        launcher.setType(0);
        stalled = false;
        guideActive = false;
        boardEmpty = false;
        bubbleInFlight = false;
        dropWait = false;
        specialNext = false;
        moveCount = 0;
        shotCount = 0;
        pendingPoints = 0;
        draining = false;
        hintShown = false;
        score = 0;
        timeBonusBase = 0;
        if (mode != 0) {
            if (mode != 2) {
                if (mode == 1) {
                    timeBonusBase = spawnBaseDelays[GameCore.timedLevel];
                }
            } else {
                score = GameCore.playCount;
            }
        } else {
            score = GameCore.hintsUsed;
        }
        popStreak = 0;

        nextBonusTime = GameCore.getGameTime() + FIRST_BONUS_DELAY;
        frameCounter = 0;
        timeWarned = false;

        hitCount = 0;
        recentHits = 0;
        popCount = 0;
        hitWindowEnd = 0;
        popWindowEnd = 0;
        scoringStopped = false;

        comboStreak = 0;
        bonusCombo = 0;
        bonusLink = 0;

        tallyActive = false;
        GameCanvas.playSound(0, 1, true);
    }

    private void consumeLife() {
        phase = 3;
        hasLivesLeft = true;
        if (mode == 2) {
            GameCore.maxLives--;
            if (GameCore.maxLives < 0) {
                hasLivesLeft = false;
            }
        }
        if (mode == 0) {
            GameCore.unlockedMax--;
            rescueCount++;
            int textIndex;
            if (GameCore.unlockedMax < 0) {
                hasLivesLeft = false;
                textIndex = 26;
            } else {
                textIndex = 41;
            }
            showMessage(GameCore.getText(textIndex), 3000);
        }
    }

    private void advanceBoard() {
        boolean forceShift = false;
        if (mode == 2 && gaugeFull) {
            boolean found = false;
            for (int col = 0; col < board.columns; col++) {
                if (board.isTypeAt(col, 0, 25)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                forceShift = true;
            }
        }
        if (mode == 0) {
            forceShift = true;
        }
        boolean landed = board.pushRows(forceShift);
        tallyActive = true;
        tallyStart = GameCore.getGameTime();
        if (landed) {
            if (phase == 1) {
                phase = 2;
            } else if (mode == 2) {
                int textIndex;
                if (GameCore.maxLives <= 0) {
                    textIndex = 26;
                } else {
                    textIndex = 41;
                }
                showMessage(GameCore.getText(textIndex), 3000);
            }
            if (mode == 1) {
                if (phase != 2) {
                    phase = 3;
                }
            } else {
                consumeLife();
            }
            scoringStopped = true;
            board.dropAll();
            flyingBubble = null;
            if (mode == 1) {
                showMessage(GameCore.getText(26), 3000);
            }
        } else {
            if (flyingBubble != null) {
                cursorRow++;
                GameCanvas cell = board.cellAt(cursorCol, cursorRow);
                flyingBubble.stepToward(cell.column, cell.cursorY, 100);
            }
            updateAim();
            lastMoveTime = nextDropTime;
            nextDropTime = GameCore.getGameTime() + moveInterval;
        }
    }

    private void updateDifficulty() {
        int elapsed = GameCore.getGameTime() - startTime;
        int difficulty = GameCore.timedLevel;
        int base = 3;
        if (mode == 2) {
            difficulty = GameCore.arcadeStage;
            base = timeWeights[difficulty];
        }
        randomRange = GameCore.min(base + elapsed * (256 + difficulty * 256 / 4) / 15360000, 6);
    }

    public final void update() {
        if (GameCore.getGameTime() >= messageUntil || message == null) {
            messageVisible = false;
        }

        boardEmpty = false;
        for (int i = 0; i < 14; i++) {
            if (GameCore.particleTypes[i] == 0) {
                boardEmpty = true;
                break;
            }
        }

        if (phase == 0 || phase == 1) {
            if (hintShown || messageVisible) {
                nextDropTime = GameCore.getGameTime() + moveInterval;
            }
            if (mode != 0) {
                updateDifficulty();
                if (hintShown && !guideActive) {
                    if (!gaugeFull) {
                        board.buildBoard(5);
                        board.resolveGroups(false);
                    }
                    hintShown = false;
                }
                if (mode == 1) {
                    if (flyingBubble == null) {
                        if (nextBonusTime < GameCore.getGameTime()) {
                            int emptyCount = 0;
                            for (int row = 0; row < board.rows; row++) {
                                for (int col = 0; col < board.columns; col++) {
                                    GameCanvas cell = board.cellAt(col, row);
                                    if (cell.isMovable() && !cell.active) {
                                        emptyCount++;
                                    }
                                }
                            }
                            GameCanvas target = null;
                            if (emptyCount != 0) {
                                int pick = GameCore.randomInt(emptyCount);
                                target = null;
                                cursorRow = 0;
                                cursorCol = 0;
                                outer:
                                while (cursorRow < board.rows) {
                                    while (cursorCol < board.columns) {
                                        GameCanvas cell = board.cellAt(cursorCol, cursorRow);
                                        if (cell.isMovable() && !cell.active) {
                                            if (pick == 0) {
                                                target = cell;
                                                break outer;
                                            }
                                            pick--;
                                        }
                                        cursorCol++;
                                    }
                                    cursorCol = 0;
                                    cursorRow++;
                                }
                            }
                            if (target != null) {
                                int pick = GameCore.randomInt(levelBubbleTypes[GameCore.timedLevel].length);
                                bubbleKind = levelBubbleTypes[GameCore.timedLevel][pick];
                                flyingBubble = new GameCanvas(board);
                                flyingBubble.setPosition(spawnX, spawnY);
                                flyingBubble.stepToward(target.column, target.cursorY, 100);
                                switch (bubbleKind) {
                                case 0:
                                    board.hintButton.playSequence("shaman1_a");
                                    break;
                                case 1:
                                    board.hintButton.playSequence("shaman3_a");
                                    break;
                                case 2:
                                    board.hintButton.playSequence("shaman2_a");
                                    break;
                                }
                            }
                            nextBonusTime = 5000 + GameCore.randomInt(FIRST_BONUS_DELAY) - FIRST_BONUS_DELAY + timeBonusBase + GameCore.getGameTime();
                        }
                    } else {
                        GameCanvas cell = board.cellAt(cursorCol, cursorRow);
                        if (cell.kind == 0) {
                            int bonus = 100;
                            popStreak++;
                            for (int m = 1; m < popStreak; m++) {
                                bonus *= 2;
                            }
                            score += bonus;
                            showMessage(new StringBuffer().append(GameCore.getText(28)).append("\n").append(bonus).toString(), 1000);
                            flyingBubble = null;
                        }
                    }
                    if (board.isCleared() && !hintShown) {
                        showMessage(GameCore.getText(74), 3000);
                        hintShown = true;
                        score += REWARD_BOARD_CLEAR_TIME;
                    }
                    if (GameCore.getGameTime() - startTime > 180000 && !timeWarned) {
                        timeWarned = true;
                        phase = 1;
                        int textIndex = 40;
                        if (GameCore.coins < 6 && GameCore.timedLevel == GameCore.coins) {
                            GameCore.coins++;
                            GameCore.saveGame();
                            textIndex = 69;
                        }
                        if (GameCore.timedLevel >= 5) {
                            textIndex = 75;
                        }
                        showMessage(GameCore.getText(textIndex), 3000);
                    }
                } else if (board.isCleared()) {
                    if (!gaugeFull) {
                        if (!hintShown) {
                            showMessage(GameCore.getText(74), 3000);
                            hintShown = true;
                            score += REWARD_BOARD_CLEAR_TIME;
                        }
                    } else {
                        phase = 2;
                        showMessage(GameCore.getText(40), 3000);
                        draining = true;
                    }
                }
                if (moveInterval != 0 && !bubbleInFlight && !dropWait && !draining && GameCore.getGameTime() - nextDropTime >= 0) {
                    advanceBoard();
                }
            } else if (!board.isCleared()) {
                if (launchQueue[0].kind == 0 && !bubbleInFlight && !dropWait) {
                    consumeLife();
                    scoringStopped = true;
                    board.dropAll();
                    int textIndex;
                    if (GameCore.unlockedMax < 0) {
                        textIndex = 26;
                    } else {
                        textIndex = 41;
                    }
                    showMessage(GameCore.getText(textIndex), 3000);
                }
            } else {
                tallyActive = true;
                tallyStart = GameCore.getGameTime();
                phase = 2;
                showMessage(GameCore.getText(68), 3000);
            }
        }

        if (phase != 0 && phase != 1 && !guideActive && !boardEmpty && !bubbleInFlight && !dropWait && !stalled && !draining && GameCore.getGameTime() >= messageUntil) {
            updateBestScore(true);
            if (mode != 0) {
                if (mode != 1) {
                    if (phase == 2) {
                        boolean solved = GameCore.arcadeStage * 5 + GameCore.arcadeRound == GameCore.bonusCoins;
                        GameCore.arcadeRound++;
                        if (solved) {
                            GameCore.bonusCoins++;
                        }
                        if (GameCore.arcadeRound == 5) {
                            GameCore.arcadeRound = 0;
                            GameCore.arcadeStage++;
                            for (int i = 0; i < GameCore.levelStatsAlt.length; i++) {
                                GameCore.levelStats[i] = GameCore.levelStatsAlt[i];
                            }
                            GameCore.startGame(-23);
                        } else {
                            startLevel();
                        }
                    } else if (!hasLivesLeft) {
                        GameCore.resetStats(false);
                        GameCore.playCount = 0;
                        goToResultScreen();
                    } else {
                        startLevel();
                    }
                    GameCore.saveGame();
                    return;
                } else {
                    goToResultScreen();
                    return;
                }
            } else if (phase != 2) {
                if (hasLivesLeft) {
                    GameCore.saveGame();
                    startLevel();
                    GameCore.setMessages(6, getHintKey());
                } else {
                    GameCore.resetLevelFlags();
                    goToResultScreen();
                }
                return;
            } else {
                board.animating = false;
                rescueCount = 0;
                GameCore.unlockedMax++;
                GameCore.setMessages(6, -1);
                boolean retry = true;
                boolean postLevel = GameCore.worldIndex == GameCore.level;
                if (postLevel) {
                    GameCore.unlockedFlags[GameCore.lives - 1] = true;
                    if (GameCore.allFlagsEqual(true)) {
                        if (GameCore.worldIndex < 10) {
                            GameCore.worldIndex++;
                            for (int ix = 0; ix < GameCore.unlockedFlags.length; ix++) {
                                GameCore.unlockedFlags[ix] = false;
                            }
                        }
                        if (GameCore.level >= 10) {
                            if (!GameCore.hasSave) {
                                GameCore.hasSave = true;
                                GameCore.pendingLevel = 29;
                                GameCore.setState(4);
                                GameCore.setRunning(true);
                                GameCore.saveGame();
                            } else {
                                goToResultScreen();
                            }
                        } else {
                            GameCore.level++;
                            goToResultScreen();
                        }
                        retry = false;
                    }
                }
                if (retry) {
                    GameCore.lives++;
                    if (GameCore.lives > 10) {
                        GameCore.lives = 1;
                        if (GameCore.level < GameCore.worldIndex) {
                            GameCore.level++;
                        }
                        retry = false;
                        goToResultScreen();
                    }
                    if (retry) {
                        GameCore.saveGame();
                        startLevel();
                        return;
                    }
                    return;
                }
                return;
            }
        } else {
            board.update();
            launcher.update();
            for (int i = 0; i < launchQueue.length; i++) {
                launchQueue[i].update();
            }

            if (mode == 2) {
                if (draining) {
                    if (fillTarget > 0) {
                        int step = fillTarget / 10;
                        if (step < 1) {
                            step = 1;
                        }
                        fillTarget -= step;
                        addBonus(step);
                    } else {
                        draining = false;
                    }
                }
                if (fillDisplayed < fillTarget) {
                    fillDisplayed++;
                }
                if (fillDisplayed > fillTarget) {
                    fillDisplayed = fillTarget;
                }
                if (!gaugeFull) {
                    fillTarget += hitCount / 3 * heatGains[GameCore.arcadeStage];
                    if (fillTarget >= HEAT_THRESHOLD) {
                        fillTarget = HEAT_THRESHOLD;
                        gaugeFull = true;
                    }
                }
                hitCount = 0;
            }

            if (GameCore.getGameTime() > hitWindowEnd) {
                recentHitScore = 0;
                recentHitSumX = recentHitSumY = 0;
                recentHits = 0;
            }
            if (GameCore.getGameTime() > popWindowEnd) {
                popScore = 0;
                popSumX = popSumY = 0;
                popCount = 0;
            }

            if ((phase == 0 || phase == 1) && flyingBubble != null) {
                flyingBubble.update();
                if (flyingBubble.state == 1) {
                    GameCanvas cell = board.cellAt(cursorCol, cursorRow);
                    if (bubbleKind == 0) {
                        cell.setActive(true);
                    }
                    if (bubbleKind == 1) {
                        cell.setType(10);
                    }
                    if (bubbleKind == 2) {
                        cell.setType(7);
                    }
                    flyingBubble = null;
                    board.rebuildGroups();
                    board.redraw = true;
                }
            }

            GameCore.updateParticles();

            if (timeoutAt != -1 && timeoutAt != -2 && timeoutAt < GameCore.getGameTime()) {
                cancelTimeout();
            }

            if (launcher.state == 3) {
                int kind = launcher.kind;
                if (!aimInvalid) {
                    board.placePiece(hitCol, hitRow, launcher, kind == 17);
                    board.resolveGroups(kind != 11 && kind != 17);
                    updateAim();
                }
                launcher.setType(0);
                bubbleInFlight = false;
                frameCounter++;
                if (mode == 0 && frameCounter % 4 == 0 && !bubbleInFlight && !dropWait) {
                    advanceBoard();
                }
            }

            if (mode == 2 && gaugeFull && phase == 0) {
                refillLauncher();
            }
            if (tutorialPending) {
                if (System.currentTimeMillis() > tutorialDeadline) {
                    tutorialPending = false;
                    showMessage(GameCore.getText(45), 3000);
                }
            }
        }
    }

    //==========================================================================
    //   ユーザーインターフェース
    //==========================================================================

    // キー入力を処理します。
    public final void handleInput() {
        if (GameCore.consumeKey(1)) {
            GameCore.backToMenu = true;
        }
        if (tipEnabled && GameCore.consumeKey(2) && mode == 0 && !board.animating) {
            board.animating = true;
            GameCore.setMessages(6, -1);
            GameCore.unlockedMax--;
        }
        if (GameCore.consumeKey(14)){
            useItem(0);
        }
        if (GameCore.consumeKey(15)){
            useItem(1);
        }
        if (GameCore.consumeKey(16)){
            useItem(2);
        }
        // 左右キーで発射角度を変更する
        {
            int speed = 5;
            if (GameCore.statD == 1) {
                speed = 12;
            }
            if (GameCore.statD == 2) {
                speed = 20;
            }
            int direction;
            int key;
            if (GameCore.keyHeldTime(8) == 0) {
                if (GameCore.keyHeldTime(9) != 0) {
                    direction = 0;
                    key = 9;

                    int delta = GameCore.keyHeldTime(key) * speed * 256 / 200;
                    if (direction != 0) {
                        rotationAngle -= delta;
                        if (rotationAngle < -85 * 256) {
                            rotationAngle = -85 * 256;
                        }
                    } else {
                        rotationAngle += delta;
                        if (rotationAngle > 85 * 256) {
                            rotationAngle = 85 * 256;
                        }
                    }
                    setAngle(rotationAngle);
                    computeAimTarget();
                    if (timeoutAt == -1 || timeoutAt > GameCore.getGameTime() || guideHidden) {
                        updateAim();
                    }
                }
            } else {
                direction = 1;
                key = 8;

                int delta = GameCore.keyHeldTime(key) * speed * 256 / 200;
                if (direction != 0) {
                    rotationAngle -= delta;
                    if (rotationAngle < -85 * 256) {
                        rotationAngle = -85 * 256;
                    }
                } else {
                    rotationAngle += delta;
                    if (rotationAngle > 85 * 256) {
                        rotationAngle = 85 * 256;
                    }
                }
                setAngle(rotationAngle);
                computeAimTarget();
                if (timeoutAt == -1 || timeoutAt > GameCore.getGameTime() || guideHidden) {
                    updateAim();
                }
            }
        }   // ショットキーと発射処理
        if (GameCore.consumeKey(13) && GameCore.getGameTime() - lastMoveTime - 1000 >= 0 && !stalled && !dropWait && (phase == 0 || phase == 1) && launcher.state != 2 && launchQueue[0].kind != 0) {
            bubbleInFlight = true;
            launcher.copyFrom(launchQueue[0]);
            launcher.setPosition(originX, originY);

            int[] hit = board.traceAim(originX, originY, aimX, aimY, launcher);

            int hitX;
            int hitY;
            if (hit != null) {
                aimInvalid = false;
                hitCol = hit[0];
                hitRow = hit[1];
                int edgeX = hit[2];
                int edgeY = hit[3];
                if (edgeX <= board.boardRight) {
                    if (edgeX < board.boardX) {
                        bonusLink = 2;
                        int delta = edgeX - board.boardX;
                        int wraps = 0;
                        for (; delta < 0; wraps++) {
                            delta += board.boardWidth;
                        }
                        if (wraps % 2 != 0) {
                            delta = board.boardWidth - delta;
                        }
                        int mirrored = delta + board.boardX;
                        int[] hitCell = board.cellFromPoint(mirrored, edgeY);
                        int cellX = board.columnX(hitCell[0], hitCell[1]);
                        int cellY = board.rowY(hitCell[1]);
                        int offsetX = cellX - board.boardX;
                        if (wraps % 2 != 0) {
                            offsetX = board.boardWidth - offsetX;
                        }
                        hitX = offsetX - board.boardWidth * wraps + board.boardX;
                        hitY = cellY;
                    } else {
                        bonusLink = 0;
                        hitX = board.columnX(hitCol, hitRow);
                        hitY = board.rowY(hitRow);
                    }
                } else {
                    int wraps = 0;
                    bonusLink = 2;
                    int delta = edgeX - board.boardX;
                    while (delta > board.boardWidth) {
                        delta -= board.boardWidth;
                        wraps++;
                    }
                    if (wraps % 2 != 0) {
                        delta = board.boardWidth - delta;
                    }
                    int mirrored = delta + board.boardX;
                    int[] hitCell = board.cellFromPoint(mirrored, edgeY);
                    int cellX = board.columnX(hitCell[0], hitCell[1]);
                    int cellY = board.rowY(hitCell[1]);
                    int offsetX = cellX - board.boardX;
                    if (wraps % 2 != 0) {
                        offsetX = board.boardWidth - offsetX;
                    }
                    hitX = offsetX + board.boardWidth * wraps + board.boardX;
                    hitY = cellY;
                }
            } else {
                aimInvalid = true;
                GameCanvas lastCell = board.cellAt(0, board.rows - 1);
                hitY = lastCell.cursorY;
                int startX = launchQueue[0].column;
                int startY = launchQueue[0].cursorY;
                int[] dirVec = {aimX - startX, aimY - startY};
                GameCore.scaleVector(dirVec);
                int dx = dirVec[0];
                int dy = dirVec[1];
                hitX = startX + dx * ((hitY - startY) * 256 / dy) / 256;
            }
            launcher.stepToward(hitX, hitY, 500);

            int newType = nextBubble();
            int startX = originX;
            int startY = originY;
            for (int i = 0; i < 4; i++) {
                launchQueue[i].setType(launchQueue[i + 1].kind);
                launchQueue[i].setPosition(launchQueue[i + 1].column, launchQueue[i + 1].cursorY);
                launchQueue[i].startMove(startX, startY, 500);
                startX += board.cellWidth;
            }
            launchQueue[4].setType(newType);
            launchQueue[4].setPosition(startX + board.cellWidth, startY);
            launchQueue[4].startMove(startX, startY, 500);
        }
        if (GameCore.consumeKey(12) && launchQueue[1].kind != 0) {
            int currentType = launchQueue[0].kind;
            int nextType = launchQueue[1].kind;
            launchQueue[0].setType(nextType);
            launchQueue[1].setType(currentType);
        }
    }

    // ヒントが使える場合はそのコマンド番号を返します。
    public final int getHintKey() {
        return mode == 0 && tipEnabled && !board.animating ? 8 : -1;
    }

    private void useItem(int index) {
        if (mode == 2) {
            int kind = GameCore.levelStats[index];
            if (kind != 0) {
                if (launchQueue[0].isMovable()) {
                    GameCore.levelStats[index] = 0;
                    GameCore.spawnParticle(0, launchQueue[0].column, launchQueue[0].cursorY);
                    launchQueue[0].setType(kind);
                }
            }
        }
    }

    // 先頭の弾の軌道の終点を求めます。
    final void updateAim() {
        int[] hit = board.traceAim(originX, originY, aimX, aimY, launchQueue[0]);
        if (hit == null) {
            if (!bubbleInFlight) {
                aimInvalid = true;
            }
            int bottomY = board.cellAt(0, board.rows - 1).cursorY;
            int startX = originX;
            int startY = originY;
            int[] dirVec = {aimX - startX, aimY - startY};
            GameCore.scaleVector(dirVec);
            pathEndX = startX + dirVec[0] * ((bottomY - startY) * 256 / dirVec[1]) / 256;
            pathEndY = bottomY;
        }
        if (hit != null) {
            pathEndX = hit[2];
            pathEndY = hit[3];
        }
    }

    // 初期化を段階的に進め、完了したら true を返します。
    public final boolean advanceStage() {
        switch (stage) {
        case 0:
            GameCore.setLoadProgress(0);
            break;
        case 1:
            GameCore.setLoadProgress(33);
            board = new Board(this);
            board.loadLayout(GameCore.pieceSprite);
            launcher = new GameCanvas(board);
            break;
        case 2:
            GameCore.setLoadProgress(66);
            screenWidth = GameCore.screenWidth;
            barThickness = GameCore.screenHeight * 3 / 48;
            sideMargin = GameCore.screenWidth - board.boardWidth >> 1;
            screenHeight = GameCore.screenHeight;
            launcherImage = GameCore.loadImage("launcherbase.png");
            limitBarImage = GameCore.loadImage("limitbar.png");
            pointerSprites = new SpriteSet();
            Image p0 = GameCore.loadImage("pointer0.png");
            pointerSprites.setImage(0, p0);
            Image p1 = GameCore.loadImage("pointer1.png");
            pointerSprites.setImage(1, p1);
            Image p2 = GameCore.loadImage("pointer2.png");
            pointerSprites.setImage(2, p2);
            pointerSprites.readTiles(GameCore.openResource("pointer.dat"));
            pointerFrameCount = pointerSprites.getCount();
            angleStep = 21760 / (pointerFrameCount - 1);
            {
                int shiftX = pointerSprites.getWidth() >> 1;
                int shiftY = pointerSprites.getHeight() >> 1;
                pointerSprites.shift(shiftX, shiftY);
            }
            GameCore.digitSprite = new SpriteSet();
            {
                Image hudImage = GameCore.loadImage("hudfont.png");
                GameCore.digitSprite.setImage(0, hudImage);
                GameCore.digitSprite.readTiles(GameCore.openResource("hudfont.dat"));
                GameCore.digitSprite.setOffsetsEnabled(false);
            }
            break;
        case 3:
            GameCore.setLoadProgress(100);
            panelHeight = board.boardHeight + barThickness * 2 + launcherImage.getHeight() - (launcherImage.getHeight() >> 4);
            barWidth = board.boardWidth + sideMargin * 2;
            panelTop = (GameCore.screenHeight - panelHeight) >> 1;
            if (panelTop < 0) {
                panelTop = 0;
            }
            panelBottom = panelTop + panelHeight;
            panelLeft = (GameCore.screenWidth - barWidth) >> 1;
            {
                int boardOriginX = panelLeft + sideMargin;
                int boardOriginY = panelTop + barThickness;
                board.setOrigin(boardOriginX, boardOriginY);
            }
            originX = board.boardX + (board.boardWidth >> 1);
            originY = panelBottom - barThickness - launcherImage.getHeight() / 2;
            spawnX = board.boardX;
            spawnY = panelBottom;

            break;
        case 4:
            GameCore.setLoadProgress(101);

            startLevel();

            stage++;
            return true;
        }
        stage++;
        return false;
    }

    public final void paint(Graphics graphics) {
        board.paint(graphics);

        // 発射台の背景を黒で塗る
        graphics.setColor(0, 0, 0);
        graphics.fillRect(board.boardX, board.boardBottom, board.boardWidth, launcherImage.getHeight());

        // 発射台の画像を描画する
        graphics.drawImage(limitBarImage, board.boardX, board.boardBottom, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(launcherImage, originX - launcherImage.getWidth() / 2, originY - launcherImage.getHeight() / 2, Graphics.TOP | Graphics.LEFT);

        // 弾が飛ぶ軌道を壁で反射させながら描画する
        if (timeoutAt == -1 || timeoutAt > GameCore.getGameTime() || guideHidden) {
            int endX = pathEndX;
            int endY = pathEndY;
            int startX = originX;
            int startY = originY;
            while (true) {
                int offsetX = endX - startX;
                int offsetY = endY - startY;
                boolean leftOut = endX < board.boardX;
                boolean rightOut = endX > board.boardX + board.boardWidth;
                if (leftOut || rightOut) {
                    int targetX = rightOut ? board.boardX + board.boardWidth : board.boardX;
                    int axisX = targetX - startX;
                    int mulY = axisX * 256 / offsetX;
                    if (mulY < 0) {
                        mulY = -mulY;
                    }
                    int nextY = startY + offsetY * mulY / 256;
                    drawAimLine(graphics, startX, startY, targetX, nextY);
                    endX = targetX - (endX - targetX);
                    startX = targetX;
                    startY = nextY;
                    continue;
                }
                drawAimLine(graphics, startX, startY, endX, endY);
                break;
            }
        }

        // 左右の壁と上下のバーを描画する
        graphics.setColor(0x664433);
        graphics.fillRect(board.boardX - sideMargin, board.boardY, sideMargin, screenHeight);
        graphics.fillRect(board.boardRight, board.boardY, sideMargin, screenHeight);
        graphics.fillRect(board.boardX - sideMargin, board.boardY - barThickness, screenWidth, barThickness);
        graphics.fillRect(panelLeft, panelBottom - barThickness, screenWidth, barThickness);

        pointerSprites.paint(graphics, pointerFrame, originX, originY, pointerFlip);

        for (int i = launchQueue.length - 1; i >= 0; i--) {
            launchQueue[i].paintMarkers(graphics);
            launchQueue[i].paintBadges(graphics, false);
        }

        launcher.paintAim(graphics);
        launcher.paintMarkers(graphics);
        launcher.paintBadges(graphics, false);

        GameCore.drawParticles(graphics);

        if (showElapsedTime) {
            GameCore.drawSmallText(graphics, new StringBuffer().append("").append(formatTime(GameCore.getGameTime() - startTime, false)).toString(), 1, 0, true); // 経過時間を表示する
        }

        String scoreText = Integer.toString(score);
        while (scoreText.length() < 6) {
            scoreText = new StringBuffer().append("0").append(scoreText).toString();
        }
        int labelWidth = GameCore.drawSmallText(graphics, scoreText, 0, 0, false);
        GameCore.drawSmallText(graphics, scoreText, GameCore.screenWidth - labelWidth, 0, true);

        if (mode == 0) {
            drawLives(graphics);
            String stageText = "";
            stageText = new StringBuffer().append(stageText).append(Integer.toString(GameCore.level)).append(":").append(Integer.toString(GameCore.lives)).toString();
            int stageWidth = GameCore.drawSmallText(graphics, stageText, 0, 0, false);
            GameCore.drawSmallText(graphics, stageText, GameCore.screenWidth - stageWidth >> 1, 0, true);
        }
        if (mode == 2) {
            drawLives(graphics);
            String dayText = "";
            dayText = new StringBuffer().append(dayText).append(Integer.toString(GameCore.totalScore)).toString();
            int dayWidth = GameCore.drawSmallText(graphics, dayText, 0, 0, false);
            GameCore.drawSmallText(graphics, dayText, GameCore.screenWidth - dayWidth >> 1, 0, true);

            int buttonW = GameCore.pieceSprite.getTileWidth(0);
            int buttonH = GameCore.pieceSprite.getTileHeight(0);

            int startX = originX - buttonW * 2;
            int spacing = buttonW * 3 >> 1;
            int startY = originY;
            for (int i = GameCore.levelStats.length - 1; i >= 0; i--) {
                int itemKind = GameCore.levelStats[i];
                if (itemKind != 0) {
                    int typeIndex = itemKind - 1;
                    board.buttons[typeIndex].setPosition(startX, startY);
                    board.buttons[typeIndex].paint(graphics);
                    GameCore.drawSmallText(graphics, Integer.toString(i + 1), startX + (buttonW >> 1), startY - buttonH, true);
                }
                startX -= spacing;
            }

            int percent = fillDisplayed * 100 / HEAT_THRESHOLD;
            int gaugeWidth = sideMargin - 4 - 2;
            int gaugeHeight = screenHeight - 4 - 2;
            int gaugeX = board.boardRight + 2;
            int gaugeY = board.boardY + 2;
            int filledHeight = percent * gaugeHeight / 100;
            graphics.setColor(0x221111);
            graphics.drawRect(gaugeX, gaugeY, gaugeWidth + 1, gaugeHeight + 1);
            int emptyHeight = gaugeHeight - filledHeight;
            if (emptyHeight > 0) {
                graphics.setColor(41374993);
                graphics.fillRect(gaugeX + 1, gaugeY + 1, gaugeWidth, emptyHeight);
            }
            if (filledHeight > 0) {
                int fillColor = gaugeFull ? 0xFFB010 : 0xC0B010;
                graphics.setColor(fillColor);
                graphics.fillRect(gaugeX + 1, gaugeY + emptyHeight + 1, gaugeWidth, filledHeight);
            }
        }

        GameCore.cursorSprite.paint(graphics, aimSide, aimX, aimY, false);

        int powerColor = 0xFFFF00;
        int targetLevel = 100;
        int offset = 0;

        if (!tallyActive) {
            if (board.lastBonusTick != -1 && board.lastBonusTick + FIRST_BONUS_DELAY > GameCore.getGameTime()) {
                offset = 1;
            }
            if (mode == 0) {
                int cursor = frameCounter % 4;
                targetLevel = (4 - cursor) * 256 / 4;
            } else if (moveInterval != 0) {
                int timeRef = GameCore.getGameTime();
                if (offset != 0) {
                    timeRef = board.lastBonusTick + FIRST_BONUS_DELAY;
                }
                targetLevel = (nextDropTime - timeRef) * 256 / moveInterval;
            }
            if (targetLevel < 0) {
                targetLevel = 0;
            }
            if (offset != 0) {
                powerColor = 0x8888FF;
            }
            powerBarLevel = targetLevel;
        } else {
            int elapsed = (int) ((GameCore.getGameTime() - tallyStart) * 256 / 1000);
            targetLevel = elapsed;
            if (mode == 0) {
                targetLevel = elapsed + powerBarLevel;
            }
            if (targetLevel >= 256) {
                targetLevel = 256;
                if (mode != 0) {
                    tallyActive = false;
                }
            }
        }

        int percent = targetLevel;
        graphics.setColor(powerColor);
        {
            int innerWidth = barWidth * 40;
            int scaledWidth = percent * innerWidth / 256 / 100;
            int barHeight = (GameCore.screenHeight - (panelBottom - barThickness)) / 3;
            int maxWidth = innerWidth / 100;
            int leftInset = (maxWidth - scaledWidth) >> 1;
            int fillWidth = leftInset * 2 + 1;
            graphics.fillRect(panelLeft + (barWidth >> 1) - (fillWidth >> 1), panelBottom - barThickness + 2, fillWidth, barHeight);
        }

        if (mode == 1 && flyingBubble != null) {
            flyingBubble.paintMarkers(graphics);
            board.hintButton.setPosition(flyingBubble.column, flyingBubble.cursorY);
            board.hintButton.paint(graphics);
        }

        if (GameCore.getGameTime() < hitWindowEnd) {
            String hitText = new StringBuffer().append("").append(recentHitScore).toString();
            int textWidth = GameCore.measureWidth(hitText);
            int hitAvgX = recentHitSumX / recentHits;
            int hitAvgY = recentHitSumY / recentHits;
            drawCenteredText(graphics, hitText, hitAvgX, hitAvgY);
            int half = GameCore.lineHeight >> 1;
            int lineHeight = GameCore.lineHeight + half;
            int lineY = hitAvgY + lineHeight;
            if (comboStreak > 3) {
                String comboText = new StringBuffer().append(GameCore.getText(42)).append(comboStreak - 2).toString();
                int comboWidth = GameCore.measureWidth(comboText);
                int labelX = hitAvgX - (comboWidth + textWidth >> 1);
                drawCenteredText(graphics, comboText, labelX, lineY);
                lineY += lineHeight;
            }
            if (bonusCombo > 1) {
                String bonusText = new StringBuffer().append(GameCore.getText(43)).append(bonusCombo).toString();
                int bonusWidth = GameCore.measureWidth(bonusText);
                int labelX = hitAvgX - (bonusWidth + textWidth >> 1);
                drawCenteredText(graphics, bonusText, labelX, lineY);
                lineY += lineHeight;
            }
            if (bonusLink > 1) {
                String linkText = new StringBuffer().append(GameCore.getText(44)).append(bonusLink).toString();
                int linkWidth = GameCore.measureWidth(linkText);
                int labelX = hitAvgX - (linkWidth + textWidth >> 1);
                drawCenteredText(graphics, linkText, labelX, lineY);
            }
        }

        if (GameCore.getGameTime() < popWindowEnd) {
            String popText = new StringBuffer().append("").append(popScore).toString();
            drawCenteredText(graphics, popText, popSumX / popCount, popSumY / popCount);
        }

        if (GameCore.getGameTime() < messageUntil && message != null) {
            int msgWidth = board.boardWidth;
            int msgMaxWidth = GameCore.screenWidth;
            int msgLeft = msgMaxWidth - msgWidth >> 1;
            int msgHeight = GameCore.drawWrappedText(null, message, msgLeft, 0, 3, msgMaxWidth, true, 0, 0);
            int boxWidth = msgWidth * 110 / 100;
            int boxHeight = msgHeight + GameCore.lineHeight;
            int boxX = board.boardX + (board.boardWidth - boxWidth >> 1);
            int boxY = board.boardY + (board.boardHeight - boxHeight) * 3 / 4;
            graphics.setColor(0);
            graphics.fillRect(boxX, boxY, boxWidth, boxHeight);
            graphics.setColor(0xFF0000);
            graphics.drawRect(boxX, boxY, boxWidth, boxHeight);
            int textY = boxY + (boxHeight - msgHeight >> 1);
            GameCore.drawWrappedText(graphics, message, msgLeft, textY, 3, msgMaxWidth, true, 0, 0);
        }

        GameCore.drawMessages(graphics);
    }

    private void drawLives(Graphics graphics) {
        int lives = GameCore.unlockedMax;
        if (mode == 2) {
            lives = GameCore.maxLives;
        }
        if (lives < 0) {
            lives = 0;
        }
        GameCore.drawSmallText(graphics, new StringBuffer().append("").append(Integer.toString(lives)).toString(), 0, 0, true);
    }

    private static void drawAimLine(Graphics graphics, int x1, int y1, int x2, int y2) {
        graphics.setColor(34969); // 線の影
        graphics.drawLine(x1 - 1, y1, x2 - 1, y2); // 左側の影
        graphics.drawLine(x1 + 1, y1, x2 + 1, y2); // 右側の影
        graphics.setColor(56797);
        graphics.drawLine(x1, y1, x2, y2); // 本体
    }

    // 画面の範囲に収まるように位置を補正して文字を描画します。
    private static void drawCenteredText(Graphics graphics, String text, int x, int y) {
        int width = GameCore.measureWidth(text);
        if (x < 0) {
            x = 0;
        }
        if (x + width > GameCore.screenWidth) {
            x = GameCore.screenWidth - width;
        }
        GameCore.drawTextAligned(graphics, text, x, y, 4);
    }

    // 角度からポインターのフレームと反転を決めます。
    private void setAngle(int angle) {
        if (angle < 0) {
            angle -= 128;
        } else {
            angle += 128;
        }
        pointerFrame = Math.abs(angle) / angleStep;
        boolean zeroAngle;
        if (angle >= 0) {
            zeroAngle = false;
        } else {
            zeroAngle = true;
        }
        pointerFlip = zeroAngle;
        if (pointerFrame < 0){
            pointerFrame = 0; // 範囲外を上限内に修正
        }
        if (pointerFrame >= pointerFrameCount){
            pointerFrame = pointerFrameCount - 1;
        }
    }

    private void setMoveInterval(boolean disabled) {
        int interval;
        if (!disabled) {
            int[] table;
            int index;
            if (mode == 1) {
                table = intervalsSingle;
                index = GameCore.timedLevel;
            } else {
                table = intervalsDaily;
                index = GameCore.arcadeStage;
            }
            interval = table[index];
        } else {
            interval = 0;
        }
        moveInterval = interval;
    }

    // 発射方向の直線が壁または天井と交わる点を求めます。
    private void computeAimTarget() {
        int directionIndex;
        int side;

        int aimStartX = originX;
        int aimStartY = originY;

        directionIndex = rotationAngle / 256;

        int tx = GameCore.cos(directionIndex - 90) + aimStartX;
        int ty = GameCore.sin(directionIndex - 90) + aimStartY;

        int slope;
        if (aimStartX - tx != 0) {
            slope = (aimStartY - ty) * 256 / (aimStartX - tx);
        } else {
            slope = 9999;
        }

        int intercept = aimStartY - slope * aimStartX / 256;
        int leftX = board.boardX;
        int rightX = leftX + board.boardWidth;
        int topY = board.boardY;

        int projectedX = (topY - intercept) * 256 / slope;
        if (directionIndex >= 0) {
            if (directionIndex > 0) {
                if (projectedX > rightX) {
                    aimX = rightX;
                    aimY = slope * rightX / 256 + intercept;
                    side = SIDE_RIGHT;
                } else {
                    aimX = projectedX;
                    aimY = topY;
                    side = SIDE_TOP;
                }
            } else {
                aimX = originX;
                aimY = topY;
                side = SIDE_TOP;
            }
        } else if (projectedX < leftX) {
            aimX = leftX;
            aimY = slope * leftX / 256 + intercept;
            side = SIDE_LEFT;
        } else {
            aimX = projectedX;
            aimY = topY;
            side = SIDE_TOP;
        }
        aimSide = side;
    }

    // モードとレベルに合わせて次の弾の色を選びます。
    public final int pickBubbleType(int source) {
        if (source == 2) {
            if (board.totalCount == 0) {
                return 0;
            }
            boolean found = false;
            int kind = 0;
            while (!found) {
                kind = 1 + GameCore.randomInt(6);
                if (board.typeCounts[kind - 1] <= 0) {
                    found = false;
                } else {
                    found = true;
                }
            }
            return kind;
        }

        short[][] table;
        int index;
        if (source == 1) {
            if (mode == 1) {
                table = dropTablesSingle;
                index = GameCore.timedLevel;
            } else {
                table = dropTablesDaily;
                index = GameCore.arcadeStage;
            }
        } else if (mode == 1) {
            table = bonusTablesSingle;
            index = GameCore.timedLevel;
        } else {
            table = bonusTablesDaily;
            index = GameCore.arcadeStage;
        }

        short[] entries = table[index];
        int entryCount = entries.length;
        int kind = 0;
        int cumulative = 0;
        int roll = GameCore.randomInt(1000);
        for (int i = 0; i < entryCount; i++) {
            cumulative += entries[i] >> 8;
            if (roll <= cumulative) {
                kind = entries[i] & 255;
                break;
            }
        }
        if (kind == 0) {
            kind = 1 + GameCore.randomInt(randomRange);
        }
        if (mode == 1 && source == 0 && GameCore.randomInt(100) >= 90) {
            kind = 0;
        }
        return kind;
    }

    // 次の弾種を取得します。
    private int nextBubble() {
        if (mode == 0) {
            int next = nextQueue[0];
            for (int i = 1; i < nextQueue.length; i++) {
                nextQueue[i - 1] = nextQueue[i];
            }
            nextQueue[nextQueue.length - 1] = 0;
            return next;
        }
        if (!specialNext) {
            int source = (mode == 2 && gaugeFull) ? 2 : 1;
            return pickBubbleType(source);
        }
        specialNext = false;
        return 24;
    }

    public final static int mapSpecialBubble(int kind, int level) {
        if (kind == 0 || kind == 25 || kind == 24) {
            return kind;
        }
        for (int i = 0; i < specialBubbleTable.length; i += 4) {
            if (specialBubbleTable[i] != kind) {
                continue;
            }
            kind = specialBubbleTable[i + 1 + level];
            return kind == -1 ? 1 + GameCore.randomInt(3) : kind;
        }
        return -1;
    }

    // 盤面に残っていない色の弾を入れ替えます。
    public final void refillLauncher() {
        for (int i = 0; i < 5; i++) {
            GameCanvas bubble = launchQueue[i];
            int type = bubble.kind;
            if (bubble.isMovable()) {
                if (board.typeCounts[type - 1] == 0) {
                    bubble.setType(pickBubbleType(2));
                    GameCore.spawnParticle(0, bubble.column, bubble.cursorY);
                }
            } else if (type == 0) {
                bubble.setType(pickBubbleType(2));
            }
        }
    }

    // 軌道表示のタイムアウトを設定します（-1 で無期限）。
    final void setTimeout(int delay) {
        int next = -1;
        if (delay != -1) {
            int base;
            if (timeoutAt >= GameCore.getGameTime()) {
                base = timeoutAt;
            } else {
                base = GameCore.getGameTime();
            }
            next = base + delay;
        }
        timeoutAt = next;
    }

    public static boolean releaseResources() {
        GameCore.digitSprite = null;
        return true;
    }

    public final void applyCheat(int code) {
        if (code == 946) {
            if (mode != 0) {
                if (mode == 2) {
                    gaugeFull = true;
                    board.dropAll();
                } else if (mode == 1) {
                    if (phase == 0) {
                        GameCore.gameTime = startTime + 180000;
                    } else if (phase == 1) {
                        phase = 2;
                    }
                }
            } else {
                phase = 2;
            }
        }
        if (code == 246) {
            boolean hidden;
            if (!guideHidden) {
                hidden = true;
            } else {
                hidden = false;
            }
            guideHidden = hidden;
        }
        if (code == 8463) {
            boolean disabled;
            if (moveInterval != 0) {
                disabled = true;
            } else {
                disabled = false;
            }
            setMoveInterval(disabled);
        }
        if (code == 7822) {
            fillTarget = HEAT_THRESHOLD;
            gaugeFull = true;
        }
    }

    public final void addScore(int amount) {
        score += amount;
    }

    public final void addBonus(int amount) {
        pendingPoints += amount;
        GameCore.totalScore += amount;
    }

    private void cancelTimeout() {
        timeoutAt = -2;
    }
}
