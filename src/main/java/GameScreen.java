/*
 * Drives a full-screen game as a numeric state machine in which paint() both advances the game
 * logic and draws each frame. run() loops on its own thread, requesting and servicing a repaint
 * roughly every 80 ms until state is 3. setState zeroes stateTicks and menuIndex and loads or
 * frees resources for the new state. The multi-frame loaders (loadNextAsset and loadLevelImages)
 * run one step per tick value. Key events write the shared keyCode, which consumeKey reads and
 * clears. In play, level records in actorData are spawned into a fixed 15-slot Actor pool once
 * their area meets the camera, then updated, depth-sorted and drawn while the camera follows
 * focusActor in bounded steps. Level unlock flags persist in a record store.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * 主画布类
 * 功能：游戏主控制器，管理游戏状态机、输入处理、渲染、资源加载和关卡逻辑。
 */
public final class GameScreen extends FullCanvas implements Runnable
{
    // ==================== 游戏状态 ====================
    public static boolean hasSave = false; // 是否存在存档
    /**
     * Used as the first index into Actor.energyTable when drawHud works out the hero's full
     * energy.
     */
    public static byte difficulty = 0;     // 属性表索引
    /**
     * loadRecord copies record 1 into this array and takes its first 8 bytes as unlockFlags;
     * saveRecord replaces it with a fresh 8-byte copy of unlockFlags, then sets it to null after
     * writing.
     */
    private static byte[] recordBuffer = new byte[100]; // 存档缓冲区
    /**
     * Entry i belongs to level i, and 1 makes it selectable in the level menu. Only level 0 starts
     * unlocked; entering state 4 sets the flag of the level after the current one.
     */
    private static byte[] unlockFlags = {1, 0, 0, 0, 0, 0, 0, 0}; // 各关卡解锁标记

    /**
     * Holds the remapped code of the last key pressed (20–26 for directions, fire and soft keys,
     * otherwise the raw device code) until consumeKey matches it or the key is released.
     */
    public static int keyCode = 0;          // 当前按键码
    /**
     * Stays -1 only until the constructor switches to state 51.
     */
    public static int state = -1;           // 当前游戏状态
    /**
     * setState zeroes it and paint increments it first thing, so the first frame of a state sees
     * 1; the loaders treat it as a step number.
     */
    public static int stateTicks;           // 状态持续帧数计数器
    /**
     * The game is lost as soon as this drops below 0; resetLevel and entering state 9 both set it
     * to 1.
     */
    public static int lives;                // 剩余生命数

    /**
     * Set in state 2 once the level-complete condition holds, so the continue prompt keeps
     * showing; load step 1 clears it.
     */
    public static boolean waitingContinue = false; // 是否等待按键继续
    /**
     * Assigned at the start of paint and nulled at its end, so static helpers that draw through
     * it, such as drawBackground, only work inside paint.
     */
    public static Graphics graphics;        // 当前绘图上下文
    public static DirectGraphics directGraphics; // 直接图形接口
    public static GameScreen instance;      // 单例实例

    public static boolean levelDone = false; // 关卡完成（Boss 被击败）；也决定从帮助界面返回游戏还是主菜单
    public static boolean ready = true;      // 就绪标志
    public static boolean soundOn = true;    // 音效开关（菜单脚本读写）
    /**
     * Fifteen Actors are created once in initActorPool and reused for every level; a slot counts
     * as free while its dead flag is set.
     */
    public static Actor[] actorPool;         // Actor 对象池（重用避免 GC 压力）
    /**
     * updateWorld refills it from the pool every frame, and drawActors sorts it by posY so actors
     * lower on screen are drawn later, on top of those above.
     */
    public static Actor[] visibleActors;     // 按深度排序的绘制顺序数组
    /**
     * Runs 0–7; it picks the /l<id>.p level file, the background and enemy images, and the skill
     * count.
     */
    public static int levelId = -1;          // 当前关卡 ID

    /**
     * resetCamera sets it to 640, and the level-complete check compares the hero's posX against
     * mapWidth - screenWidth.
     */
    public static int mapWidth;              // 地图宽度（像素）
    /**
     * resetCamera sets this and minY at each level start (116 and 68).
     */
    public static int maxY;
    public static int minY;
    public static int cameraX;               // 摄像机 X 偏移
    public static int cameraY;               // 摄像机 Y 偏移
    /**
     * When null, updateCamera aims at 0,0; load step 17 clears it.
     */
    public static Actor focusActor;          // 摄像机跟随目标
    /**
     * mapWidth - screenWidth, i.e. 512 for the 640-pixel map, so the camera never shows past the
     * map's right edge.
     */
    public static int maxCameraX;            // 摄像机最大 X 限制
    /**
     * Only ratchets forward: updateCamera keeps it at least cameraX - 20, so the camera can back
     * up at most 20 pixels.
     */
    public static int minCameraX;            // 摄像机最小 X 限制

    public static final Font smallFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final Font bigFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE);
    /**
     * Slots 1, 2, 3 and 5 are loaded and freed per level; slots 4, 6, 7 and 8 are loaded once
     * during the loading screen.
     */
    public static Image[] sprites = new Image[10];    // 精灵图片数组
    private static Image[] hudImages = new Image[10]; // HUD 界面图片数组
    private static Image menuImage;          // 菜单背景图
    /**
     * One row of six shorts per platform read from the level file, static entries first, then
     * dynamic ones.
     */
    public static short[][] platforms;       // 关卡地图数据表
    public static Random random = new Random(); // 随机数生成器
    /**
     * Message of the Error caught in paint, shown on the state 99 screen.
     */
    private static String errorId;           // 错误信息
    /**
     * The constructor resets this and screenHeight to 128; camera limits, clipping and the spawn
     * test all use them.
     */
    public static int screenWidth = 128;     // 屏幕宽度
    public static int screenHeight = 128;    // 屏幕高度
    private static Image background;         // 背景图片
    private static Image groundImage;        // 地表图片
    /**
     * Set from the level stream's header, then overwritten in initActorArrays by the count stored
     * in the first two bytes of actorData.
     */
    private static int actorCount;           // 当前关卡 Actor 总数
    /**
     * For each level record, the pool slot of the actor spawned from it, or -1 if it has not
     * spawned yet. Only initActorArrays writes -1, so a record spawns at most once per level load.
     */
    private static int[] actorIndex;         // Actor 索引映射（buffer index -> pool index）
    /**
     * Rows of three values: one byte followed by two shorts.
     */
    private static short[][] objects;        // 地图对象数据
    /**
     * Start position in actorData of each record.
     */
    private static int[] actorOffsets;       // Actor 数据偏移量数组
    /**
     * The first two bytes hold the record count; each record then begins with its own unsigned
     * 16-bit length.
     */
    private static byte[] actorData;         // Actor 原始数据缓冲区
    private static Actor menuActor;          // 菜单动画 Actor

    /**
     * A text may split into at most 50 '&'-separated lines.
     */
    private static String[] textLines = new String[50]; // 文本分行缓存
    /**
     * Cache key for textLines: drawText splits a string again only when it differs from this one.
     */
    private static String currentText = "";  // 当前显示的文本
    private static Image logoImage;          // Logo 图片
    private static int textLineCount;        // 文本总行数
    /**
     * Shared by the level menu, help pages and about pages; setState resets it to 0 on every state
     * change.
     */
    private static int menuIndex;            // 当前菜单选项索引
    /**
     * Copied from cameraX before updateWorld runs, so it holds the previous frame's camera
     * position.
     */
    private static int lastCameraX;          // 上一帧摄像机 X
    /**
     * The 128-pixel page the camera may scroll up to; it only advances when canAdvanceCamera
     * allows it.
     */
    private static byte screenPage;          // 当前屏幕页码（用于场景分页）

    // 按键缓冲（记录最近两次按键）
    public static int[] keyBuffer = new int[2];
    /**
     * Number of entries in keyBuffer, from 0 to 2.
     */
    public static int keyCount;
    /**
     * Frames since the last key press; when it reaches 5, paint empties keyBuffer.
     */
    public static int keyTimeout;

    // 技能名称
    private static final String[] skillNames = {"刺击", "刺击・闪", "凿踢", "刺踢・闪"};

    // 关卡数据中各段的条目数
    private static byte staticPlatformCount = 0;
    /**
     * The level file header supplies these four counts; platforms is sized by the two platform
     * counts added together, and objects by the two object counts.
     */
    private static byte dynamicPlatformCount = 0;
    private static short staticObjectCount = 0;
    private static short dynamicObjectCount = 0;

    /**
     * 构造函数：初始化画布尺寸和状态
     */
    public GameScreen()
    {
        screenWidth = 128;
        screenHeight = 128;
        instance = this;
        // State 51 loads /logo.png; if loading fails, logoImage stays null.
        setState((byte)51); // 初始进入 Logo 显示状态
    }

    /**
     * 游戏主循环线程 — 固定帧率（每帧约 80ms ≈ 12.5fps）
     */
    public final void run()
    {
        // The loop ends only when some code sets state to 3.
        while (state != 3)
        {
            // The busy-wait pads each frame to at least 80 ms (about 12.5 frames per second). A
            // slower frame is not made up; the next one simply starts at once.
            long frameEnd = System.currentTimeMillis() + 80L;
            repaint();
            // Blocks until paint has run, so all the logic in paint for this frame finishes before
            // the wait begins.
            serviceRepaints(); // 强制立即处理绘制请求
            Thread.yield();
            while(frameEnd > System.currentTimeMillis());
        }
        // State 3 ends the thread and asks the MIDlet to destroy the application unconditionally.
        GameMIDlet.instance.destroyApp(true); // 状态3 = 退出游戏
    }

    /**
     * 主绘制方法 — 根据游戏状态分发渲染逻辑
     * 包含输入处理、状态更新和画面绘制
     */
    public final void paint(Graphics g)
    {
        try
        {
            // 帧计数器递增，按键超时（~5帧后清空缓冲区）
            stateTicks++;
            // keyPressed resets this counter, so the two-entry buffer only pairs presses that come
            // within five frames of each other.
            keyTimeout++;
            if (keyTimeout >= 5)
            {
                keyTimeout = 0;
                keyBuffer[0] = 0;
                keyBuffer[1] = 0;
                keyCount = 0;
            }

            // Stored statically so the static helpers and actor drawing can reach the current
            // context.
            graphics = g;
            // Fetched again every frame because it wraps this frame's Graphics.
            directGraphics = DirectUtils.getDirectGraphics(g);

            switch (state)
            {
            // ===================== 状态 51：Logo 画面 =====================
            case 51:
                // The logo stays for at most 5 ticks (about 0.4 s at 80 ms per tick), or less if
                // confirm is pressed.
                if (isConfirmPressed() || stateTicks > 5)
                {
                    setState((byte)6); // 跳转到加载过场
                }
                else
                {
                    g.drawImage(logoImage, 16, 16, Graphics.TOP | Graphics.LEFT);
                }
                break;

            // ===================== 状态 6：加载过场（进度条）=====================
            case 6:
                // The logo is drawn only on the first tick here; the same frame's loadNextAsset
                // step 1 then drops the image.
                if (stateTicks == 1)
                {
                    g.drawImage(logoImage, 16, 16, Graphics.TOP | Graphics.LEFT);
                }
                loadNextAsset(); // 分步加载资源
                g.setColor(0);
                g.drawRect(8, 110, 100, 3);
                // Width grows 4 px per tick, so tick 22 gives 88; the last tick, 23, snaps it to
                // the full 100.
                g.fillRect(8, 110, (stateTicks == 23 ? 100 : stateTicks * 4), 3);
                // Tick 23 is also the last loadNextAsset step (the HUD portrait), so the menu
                // opens only after that image has loaded.
                if (stateTicks == 23)
                {
                    System.gc(); // 加载完成后手动触发垃圾回收
                    setState((byte)0); // 跳转到主菜单
                }
                break;

            // ===================== 状态 0：主菜单 =====================
            case 0:
                // State 0 repaints the menu background and the menu actor every frame.
                clearScreen(g);
                g.drawImage(menuImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                updateMenuActor(); // 更新菜单角色动画
                break;

            // ===================== 状态 1：加载关卡 =====================
            case 1:
                // Runs one loading step per tick from 1 to 17, so the level is ready on the frame
                // that switches to state 2.
                loadLevelImages(); // 加载当前关卡资源
                clearScreen(g);
                g.setColor(0xff);
                g.setFont(smallFont);
                g.drawString("加载中...", 38, 105, Graphics.TOP | Graphics.LEFT);
                g.setColor(0xffffff);
                g.drawRect(12, 120, 100, 3);
                // 6 px per tick would give 102 at tick 17, so the last tick is capped at the
                // 100-pixel frame width.
                g.fillRect(12, 120, (stateTicks == 17 ? 100 : stateTicks * 6), 3);
                if (stateTicks == 17)
                {
                    // Cleared just before play starts, so a Boss win from the previous level
                    // doesn't end the new one at once.
                    levelDone = false;
                    setState((byte)2); // 进入游戏流程
                }
                break;

            // ===================== 状态 2：游戏进行中 =====================
            case 2:
                // 白色清屏
                clearWhite(g);
                // While waiting, the prompt is drawn first and then covered by the world drawn
                // below it this frame; the completion branch further down draws it again on top.
                if (waitingContinue)
                {
                    // 等待玩家按键继续（关卡完成后）
                    drawText("按5键继续", 30, 60, g, Graphics.TOP | Graphics.LEFT,
                        255, 255, 255, 0, 208, false, true);
                    // Only fire (24) counts here, not the left soft key, and only after more than
                    // 5 ticks in state 2.
                    if (stateTicks > 5 && consumeKey(24))
                    {
                        setState((byte)4); // 进入过关状态
                        return;
                    }
                }
                // Saved before updateWorld moves the camera.
                lastCameraX = cameraX;
                // 未处于冻结状态时更新世界
                if (!Actor.frozen)
                {
                    // While Actor.frozen is set, neither actors nor camera are updated, but the
                    // scene is still drawn.
                    updateWorld();
                }
                drawBackground(); // 绘制背景/地形
                drawActors();     // 按深度排序并绘制所有 Actor
                // 生命耗尽
                if (lives < 0)
                {
                    // Switching to state 5 resets the hero and frees the level resources before
                    // the next frame.
                    setState((byte)5); // 跳转到失败状态
                    return;
                }
                // 偶数关卡：敌人清空且玩家到达地图尽头时过关；Boss 关：击败 Boss（levelDone）时过关
                if (levelDone || (levelId == 0 || levelId == 2 || levelId == 4 || levelId == 6) &&
                    allActorsBehind() && Actor.target.posX > mapWidth - screenWidth)
                {
                    // && binds tighter than ||, so levelDone alone ends any level. On even level
                    // IDs the level ends when no kind 1–4 enemy stays right of minCameraX and the
                    // hero's posX passes 512 (640 - 128).
                    waitingContinue = true;
                    if (isConfirmPressed())
                    {
                        setState((byte)4); // 进入下一关流程
                        return;
                    }
                    drawText("按5键继续", 30, 60, g, Graphics.TOP | Graphics.LEFT,
                        255, 255, 255, 0, 208, false, true);
                    // Returns before drawHud, so the HUD and skill name are hidden while the
                    // prompt shows.
                    return;
                }
                // Drawn after the actors so the HUD stays on top.
                drawHud(g);
                updateMenuActor();
                break;

            // ===================== 状态 9：选关界面 =====================
            case 9:
                clearScreen(g);
                drawLevelMenu(g); // 绘制关卡选择菜单
                break;

            // ===================== 状态 4：过关画面 =====================
            case 4:
                clearScreen(g);
                // The 20-tick delay (about 1.6 s) keeps the press that finished the level from
                // skipping this screen.
                if (stateTicks > 20 && isConfirmPressed())
                {
                    nextLevel(); // 进入下一关或通关结束
                    return; // nextLevel 内部调用 setState 进行状态切换
                }
                // Restores the full clip, since the clear and earlier drawing may have left a
                // smaller one.
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(255, 0, 0);
                g.setFont(bigFont);
                g.drawString("恭喜过关", 30, 30, Graphics.TOP | Graphics.LEFT);
                g.setFont(smallFont);
                g.setColor(0xff);
                g.drawString("按5键继续", 35, 110, Graphics.TOP | Graphics.LEFT);
                break;

            // ===================== 状态 5：失败画面 =====================
            case 5:
                clearScreen(g);
                if (stateTicks > 5 && isConfirmPressed())
                {
                    setState((byte)0); // 返回主菜单
                }
                g.setClip(0, 0, screenWidth, 208);
                g.setColor(255, 0, 0);
                g.setFont(bigFont);
                g.drawString("您失败了", 27, 30, Graphics.TOP | Graphics.LEFT);
                g.drawString("请继续努力", 25, 60, Graphics.TOP | Graphics.LEFT);
                g.setFont(smallFont);
                g.setColor(255);
                g.drawString("按5键返回主菜单", 15, 110, Graphics.TOP | Graphics.LEFT);
                break;

            // ===================== 状态 7：帮助/操作说明 =====================
            case 7:
                // 右软键返回
                if (consumeKey(26))
                {
                    // Help reached during play (levelDone set) returns to state 2; otherwise it
                    // returns to the main menu.
                    setState(levelDone ? (byte)2 : (byte)0);
                    break;
                }
                // 方向键切换帮助页（3页循环）
                if (consumeKey(23) || consumeKey(21))
                {
                    // Right or down moves forward through pages 0→1→2→0; left or up below moves
                    // backward.
                    if (++menuIndex == 3) menuIndex = 0;
                }
                if (consumeKey(22) || consumeKey(20))
                {
                    if (--menuIndex == -1) menuIndex = 2;
                }
                clearScreen(g);
                g.setClip(0, 0, screenWidth, 208);
                // Pages show in index order: basic controls 1, basic controls 2, then tips.
                if (menuIndex == 0)
                {
                    drawText("基本操作1", 20, 5, g, Graphics.TOP | Graphics.LEFT, 255, 255, 255, 0, 208, false, true);
                    // '&' starts a new line, so the leading '&' gives an empty first line that
                    // pushes the body down 17 px.
                    drawText("&2，4，6,8键控制人物移&动。按两下方向键控制&人物跑动。攻击键5。&1，3键跳跃。7,9键切换&技能。", 5, 20, g, Graphics.TOP | Graphics.LEFT, 255, 255, 255, 0, 208, false, false);
                }
                else if (menuIndex == 2)
                {
                    drawText("过关秘笈", 20, 5, g, Graphics.TOP | Graphics.LEFT, 255, 255, 255, 0, 208, false, true);
                    drawText("&被敌人围攻的时候活用&1或3键跳出敌人的包&围。", 5, 20, g, Graphics.TOP | Graphics.LEFT, 255, 255, 255, 0, 208, false, false);
                }
                else if (menuIndex == 1)
                {
                    drawText("基本操作2", 20, 5, g, Graphics.TOP | Graphics.LEFT, 255, 255, 255, 0, 208, false, true);
                    drawText("&每两关自动学习一种新&技能。游戏中,左软键&调出菜单；菜单中:左&软键确定,右软键返回。", 5, 20, g, Graphics.TOP | Graphics.LEFT, 255, 255, 255, 0, 208, false, false);
                }
                break;

            // ===================== 状态 8：关于界面 =====================
            case 8:
                clearScreen(g);
                drawText("关于", 40, 15, g, Graphics.TOP | Graphics.LEFT, 255, 255, 255, 0, 208, false, true);
                if (menuIndex == 1)
                {
                    drawText("信箱&support@publisher.example&策划:张三  &程序:  王五&美术:赵六  孙七", 0, 30, g, Graphics.TOP | Graphics.LEFT, 255, 255, 255, 0, 208, false, false);
                }
                else if (menuIndex == 0)
                {
                    drawText("示例-中国地区发行商&网址:&www.publisher.example&电话：&000-00000000-000", 0, 30, g, Graphics.TOP | Graphics.LEFT, 255, 255, 255, 0, 208, false, false);
                }
                // The back key is checked after drawing, so the current page still appears on the
                // frame that leaves.
                if (consumeKey(26))
                {
                    setState((byte)0); // 返回主菜单
                }
                // 方向键切换关于页
                if (consumeKey(23) || consumeKey(21))
                {
                    if (++menuIndex == 2) menuIndex = 0;
                }
                if (consumeKey(22) || consumeKey(20))
                {
                    if (--menuIndex == -1) menuIndex = 1;
                }
                break;

            // ===================== 状态 99：系统错误显示 =====================
            case 99:
                clearScreen(g);
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0xff0000);
                g.setFont(smallFont);
                g.drawString("系统错误:", 20, 20, Graphics.TOP | Graphics.LEFT);
                g.drawString("总内存：" + Runtime.getRuntime().totalMemory(), 20, 50, Graphics.TOP | Graphics.LEFT);
                g.drawString("剩余内存：" + Runtime.getRuntime().freeMemory(), 20, 80, Graphics.TOP | Graphics.LEFT);
                g.drawString("错误标识：" + errorId, 20, 100, Graphics.TOP | Graphics.LEFT);
                // Any key returns to the menu, but only after 100 ticks (about 8 s) so the screen
                // can be read.
                if (keyCode != 0 && stateTicks > 100)
                {
                    setState((byte)0); // 返回主菜单
                }
                break;

            // ===================== 状态 100：全部通关胜利画面 =====================
            case 100:
                clearScreen(g);
                g.setColor(255, 0, 0);
                g.setFont(smallFont);
                g.drawString("恭喜您通关", 35, 30, Graphics.TOP | Graphics.LEFT);
                g.drawString("按5键返回", 35, 110, Graphics.TOP | Graphics.LEFT);
                if (stateTicks > 5 && isConfirmPressed())
                {
                    setState((byte)0); // 返回主菜单
                }
                break;
            }

            // 绘制结束后重置图形上下文和剪切区域
            g.setClip(0, 0, screenWidth, 208);
            // Clearing these makes any later use outside paint fail at once rather than draw with
            // a stale context.
            graphics = null;
            directGraphics = null;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        catch (Error err)
        {
            // Exceptions are only printed and the state is kept; an Error switches to state 99,
            // which shows its message along with the total and free memory.
            errorId = err.getMessage();
            setState((byte)99); // 进入系统错误显示状态
        }
    }

    /**
     * 绘制选关菜单 — 8 个关卡列表，支持键盘导航
     */
    private final void drawLevelMenu(Graphics g)
    {
        // Rows are 18 px apart from y = 5, so row 7 would sit at y = 131, below the 128-pixel
        // screen.
        for (int i = 0; i < 8; i++)
        {
            int y = 5 + i * 18;
            // When the eighth level is selected, every row moves up 18 px: row 0 goes to -13, off
            // the top, and row 7 to 113, so it is visible.
            if (menuIndex == 7)
            {
                // 选中第8关时整体上移一行
                if (i == menuIndex)
                {
                    // Anchor 0 reaches drawText's last branch, and MIDP treats a zero anchor as
                    // TOP|LEFT.
                    drawText("第" + (i + 1) + "关", 50, y - 18, g, 0, 255, 255, 255, 0, 208, false, true);
                    g.setColor(0xffffff);
                }
                else
                {
                    drawText("第" + (i + 1) + "关", 50, y - 18, g, 0, 100, 100, 100, 0, 208, false, true);
                }
            }
            else if (i == menuIndex)
            {
                // 选中项高亮显示
                drawText("第" + (i + 1) + "关", 50, y, g, 0, 255, 255, 255, 0, 208, false, true);
                g.setColor(0xffffff);
            }
            else
            {
                drawText("第" + (i + 1) + "关", 50, y, g, 0, 100, 100, 100, 0, 208, false, true);
            }
        }

        // 上下键导航
        if (consumeKey(20))
        {
            // Up wraps from the first level to the eighth; down below wraps back.
            if (--menuIndex == -1) menuIndex = 7;
        }
        if (consumeKey(21))
        {
            if (++menuIndex == 8) menuIndex = 0;
        }
        // 返回主菜单
        if (consumeKey(26))
        {
            setState((byte)0);
        }
        // 确认选择（仅已解锁的关卡可选）
        if (isConfirmPressed() && unlockFlags[menuIndex] == 1)
        {
            // isConfirmPressed consumes the key even when the level is locked, so a confirm on a
            // locked level does nothing.
            levelId = menuIndex;
            setState((byte)1); // 进入加载关卡流程
        }
    }

    /**
     * 从 RMS 加载存档数据
     * @return true 表示成功加载到有效存档
     */
    private static final boolean loadRecord()
    {
        RecordStore store = null;
        try
        {
            // Opening with create set makes an empty store on first run; no records means no save.
            if ((store = RecordStore.openRecordStore("TM-SHADES", true)).getNumRecords() == 0)
            {
                store.closeRecordStore();
                return false;
            }
            // Copies record 1 into the buffer from index 0; a failure here throws and leads to the
            // catch below, which returns false.
            store.getRecord(1, recordBuffer, 0);
            if (recordBuffer == null)
            {
                return false;
            }
            for (int i = 0; i < 8; i++)
            {
                unlockFlags[i] = recordBuffer[i];
            }
            store.closeRecordStore();
            return true;
        }
        catch (Exception ex)
        {
            // Cleanup is attempted on any failure and its own errors are swallowed; if opening
            // failed, store is null and the inner catch takes the resulting exception.
            try
            {
                store.closeRecordStore();
            }
            catch (Exception closeEx)
            {
            }
            return false;
        }
    }

    /**
     * 保存解锁数据到 RMS
     */
    private static final void saveRecord()
    {
        try
        {
            // The buffer holds exactly the 8 unlock flags, one byte per level.
            recordBuffer = new byte[8];
            for (int i = 0; i < 8; i++)
            {
                recordBuffer[i] = unlockFlags[i];
                System.out.println("record==" + recordBuffer[i]);
            }
            RecordStore store;
            // A fresh store receives its first record as ID 1, matching the ID that loadRecord and
            // the else branch use; later saves overwrite that record.
            if ((store = RecordStore.openRecordStore("TM-SHADES", true)).getNumRecords() == 0)
            {
                store.addRecord(recordBuffer, 0, recordBuffer.length);
            }
            else
            {
                store.setRecord(1, recordBuffer, 0, recordBuffer.length);
            }
            store.closeRecordStore();
            // The buffer is dropped after each write, so the next save allocates a new one.
            recordBuffer = null;
            System.gc(); // 释放临时缓冲区
        }
        catch (Exception ex)
        {
            // Any failure drops the save silently, and the in-memory flags stay as they are.
            return;
        }
    }

    /**
     * 按键按下回调 — 将游戏键码映射到自定义 keyCode，维护最近两次按键缓冲
     */
    public final void keyPressed(int code)
    {
        // The raw code is kept when no game action or soft key matches, for example on digit keys.
        keyCode = code;
        switch (getGameAction(code))
        {
        case UP:
            keyCode = 20; break; // 上 -> 20
        case LEFT:
            keyCode = 22; break; // 左 -> 22
        case RIGHT:
            keyCode = 23; break; // 右 -> 23
        case DOWN:
            keyCode = 21; break; // 下 -> 21
        case FIRE:
            keyCode = 24; break; // 中间键(5) -> 24
        }
        // 软键映射
        if (code == -6)
        {
            // The soft-key checks come after the game-action mapping, so they win if a device maps
            // a soft key to an action as well.
            keyCode = 25; // 左软键 -> 25
        }
        if (code == -7)
        {
            keyCode = 26; // 右软键 -> 26（返回）
        }
        // 记录最近两次按键
        if (keyCount >= 2)
        {
            // When full, the buffer shifts left: [22, 22] followed by a press of 23 becomes [22,
            // 23], and keyCount stays at 2.
            keyBuffer[0] = keyBuffer[1];
            keyBuffer[1] = 0;
            keyCount = 1;
        }
        // The stored value is the remapped code, so the buffer holds 20–26 for arrows, fire and
        // soft keys.
        keyBuffer[keyCount] = keyCode;
        keyTimeout = 0; // 重置超时计时器
        keyCount++;
    }

    /**
     * 按键松开回调
     */
    public final void keyReleased(int code)
    {
        // Releasing clears keyCode even if it was never consumed, so a press that ends before the
        // next paint leaves nothing for consumeKey; keyBuffer still holds it.
        keyCode = 0;
    }

    /**
     * 消耗按键 — 检查当前键码是否匹配指定键，若匹配则清空并返回 true
     */
    public static final boolean consumeKey(int code)
    {
        // Only the first check that matches a press sees it, because later checks in the same
        // frame find 0.
        if (keyCode == code)
        {
            keyCode = 0;
            return true;
        }
        return false;
    }

    /**
     * 重置到第1关并设置生命数
     */
    public static void resetLevel()
    {
        levelId = 0;
        lives = 1;
    }

    /**
     * 进入下一关流程 — 8关后显示通关画面（状态100），否则加载下一关（状态1）
     */
    private final void nextLevel()
    {
        byte nextState;
        // Level 7 is the eighth and last; finishing it leads to the all-clear screen (state 100)
        // instead of loading a level.
        if (levelId == 7)
        {
            nextState = 100; // 最后一关通关
        }
        else
        {
            // The next level loads through state 1; its unlock flag was already set on entering
            // state 4.
            levelId++;
            nextState = 1; // 进入下一关加载
        }
        setState(nextState);
    }

    /**
     * 分阶段加载关卡所需的资源
     * 每帧仅加载部分资源，配合 stateTicks 分多帧加载避免长时间阻塞
     */
    private final void loadLevelImages()
    {
        try
        {
            // At most one step runs per tick; ticks 5–14 do nothing, so the progress bar still has
            // time to fill.
            switch (stateTicks)
            {
            // The menu background is freed before the level images load, to keep peak memory low.
            case 1:
                menuImage = null;
                System.gc();
                screenPage = 0;
                waitingContinue = false;
                break;
            case 2:
                groundImage = Image.createImage("/dibiao.png");
                break;
            // Case 3 has no break, so the skill count below is set on tick 3 and set again on tick
            // 4.
            case 3:
                // 根据关卡 ID 加载对应背景和敌人图片
                switch (levelId)
                {
                case 0:
                    background = Image.createImage("/beijing.png");
                    sprites[1] = Image.createImage("/xp.png");
                    break;
                case 1:
                    background = Image.createImage("/beijing1.png");
                    sprites[2] = Image.createImage("/xq.png");
                    sprites[1] = Image.createImage("/xp.png");
                    sprites[5] = Image.createImage("/pangzi.png");
                    break;
                case 2:
                    background = Image.createImage("/beijing2.png");
                    sprites[5] = Image.createImage("/pangzi.png");
                    break;
                case 3:
                    background = Image.createImage("/beijing3.png");
                    sprites[1] = Image.createImage("/xp.png");
                    sprites[2] = Image.createImage("/xq.png");
                    break;
                case 4:
                    background = Image.createImage("/beijing4.png");
                    sprites[1] = Image.createImage("/xp.png");
                    sprites[5] = Image.createImage("/pangzi.png");
                    break;
                case 5:
                    background = Image.createImage("/beijing.png");
                    sprites[5] = Image.createImage("/pangzi.png");
                    sprites[3] = Image.createImage("/cao.png");
                    break;
                case 6:
                    background = Image.createImage("/beijing1.png");
                    sprites[5] = Image.createImage("/pangzi.png");
                    break;
                case 7:
                    background = Image.createImage("/beijing2.png");
                    sprites[1] = Image.createImage("/xp.png");
                    sprites[5] = Image.createImage("/pangzi.png");
                    sprites[3] = Image.createImage("/cao.png");
                    break;
                }
                // 继续执行下面的技能数设置
            case 4:
                // 按关卡设置可用技能数（每两关增加一种）
                if (levelId == 0 || levelId == 1)
                {
                    // One new skill every two levels: levels 0–1 get 1, and level 5, for example,
                    // gets 3. Actor.skillCount runs from 1 to 4.
                    Actor.skillCount = 1;
                }
                if (levelId == 2 || levelId == 3)
                {
                    Actor.skillCount = 2;
                }
                if (levelId == 4 || levelId == 5)
                {
                    Actor.skillCount = 3;
                }
                if (levelId == 6 || levelId == 7)
                {
                    Actor.skillCount = 4;
                }
                break;
            // Needs actorPool, which initActorPool built during the loading screen's tick 1.
            case 15:
                loadLevelData(); // 加载关卡地图数据
                break;
            case 16:
                // Runs after the level data, so each level starts at camera 0 with maxCameraX =
                // 512.
                resetCamera(); // 重置摄像机到初始位置
                break;
            case 17:
                focusActor = null; // 清除摄像机聚焦目标
                break;
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * 释放关卡资源 — 按关卡 ID 卸载对应图片，释放内存
     */
    private static final void unloadLevelImages()
    {
        // 切换到主菜单时不卸载精灵图片
        if (state != 0)
        {
            // Each case frees the same sprite slots that loadLevelImages filled for that levelId.
            // setState assigns state before calling here, so a switch to the menu (state 0) skips
            // this and keeps the sprites.
            switch (levelId)
            {
            case 0:
                sprites[1] = null;
                break;
            case 2:
                sprites[5] = null;
                break;
            case 3:
                sprites[1] = null;
                sprites[2] = null;
                break;
            case 1:
                sprites[1] = null;
                sprites[2] = null;
                sprites[5] = null;
                break;
            case 4:
                sprites[5] = null;
                sprites[1] = null;
                break;
            case 5:
                sprites[5] = null;
                sprites[3] = null;
                break;
            case 6:
                sprites[5] = null;
                break;
            case 7:
                sprites[1] = null;
                sprites[3] = null;
                sprites[5] = null;
                break;
            }
        }
        // 释放地图和关卡数据
        platforms = null;
        // The map, actor records and background are freed on every call, so this only runs on
        // states that leave play (0, 4 and 5).
        objects = null;
        actorData = null;
        actorOffsets = null;
        actorIndex = null;
        background = null;
        System.gc();
    }

    /**
     * 设置游戏状态 — 初始化状态对应资源，切换游戏逻辑
     */
    public static void setState(byte newState)
    {
        // Assigned before the switch, so unloadLevelImages sees the new state.
        state = newState;
        stateTicks = 0;
        // Every state change resets the menu cursor, so menus and help pages always open on their
        // first item.
        menuIndex = 0;
        switch (state)
        {
        case 51:
            try
            {
                logoImage = Image.createImage("/logo.png");
            }
            catch (Exception ex)
            {
            }
            break;
        // Expects Actor.target to exist; the hero is reset to 0,0, facing left, in its state 2.
        case 5:
            Actor.target.posX = Actor.target.posY = 0;
            Actor.target.setFacingRight(false);
            Actor.target.setState(2, false); // 重置玩家状态
            unloadLevelImages(); // 释放当前关卡资源
            break;
        case 0:
            // The menu actor and menu image are created once and reused; unloadLevelImages runs
            // first to free the level data.
            unloadLevelImages();
            if (menuActor == null)
            {
                menuActor = new Actor();
                menuActor.setKind(26); // 设置为菜单动画类型
            }
            if (menuImage == null)
            {
                try
                {
                    menuImage = Image.createImage("/menu.png");
                }
                catch (Exception ex)
                {
                }
            }
            break;
        case 2:
            stateTicks = 0;
            break;
        // Finishing level 7 unlocks nothing more, but the flags are still saved.
        case 4:
            unloadLevelImages();
            if (levelId < 7)
            {
                // For example, clearing level 2 sets unlockFlags[3], so the fourth level becomes
                // selectable.
                unlockFlags[levelId + 1] = 1; // 解锁下一关
            }
            saveRecord(); // 保存存档
            break;
        // lives is set before play starts from the level menu.
        case 9:
            lives = 1;
            menuIndex = 0;
            break;
        case 8:
            menuIndex = 0;
            break;
        }
        System.gc();
    }

    /**
     * 清除屏幕为黑色背景
     */
    private static final void clearScreen(Graphics g)
    {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * 清除屏幕为白色背景（游戏画面用）
     */
    private static final void clearWhite(Graphics g)
    {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * 检查确认键（5键/开火键）是否按下
     */
    public static final boolean isConfirmPressed()
    {
        // Fire and the left soft key both confirm. Short-circuiting means the soft key is only
        // checked, and consumed, when fire did not match.
        if (consumeKey(24) || consumeKey(25) /*左软键也算*/)
        {
            return true;
        }
        return false;
    }

    /**
     * 循环索引环绕
     * @param value 当前偏移量
     * @param size 环绕大小
     * @param offset 额外偏移量
     * @return 环绕后的索引值
     */
    public static final int wrapIndex(int value, int size, int offset)
    {
        // Adding size keeps the result non-negative whenever value + offset ≥ -size. Example:
        // value 0, offset -1, size 8 gives 7/8 → 7.
        return (value + offset + size) % size;
    }

    /**
     * 绘制 HUD（主角头像、血条、生命数、技能名称）
     */
    private final void drawHud(Graphics g)
    {
        // Without a hero there is nothing to show, so the whole HUD is skipped.
        if (Actor.target == null) return;
        g.setClip(0, 0, 120, 24);
        g.drawImage(hudImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
        // 计算血量比例（69像素宽度 = 满血）
        int hpWidth = Actor.target.energy * 69 / Actor.energyTable[difficulty][Actor.TYPE_HERO];
        // The clip keeps the yellow bar inside 69 px. Example: energy 30 of a maximum 60 gives
        // 30*69/60 = 34 px after integer division.
        g.setClip(27, 10, 69, 4);
        g.setColor(255, 254, 0);
        g.fillRect(27, 10, hpWidth, 4);
        g.setClip(0, 0, screenWidth, screenHeight);
        // Lives are drawn right-aligned at the top-right corner, with the color and font still set
        // from the bar.
        g.drawString("X" + lives, screenWidth, 0, Graphics.TOP | Graphics.RIGHT);
        if (!Actor.frozen)
        {
            // 底部显示当前技能名称
            g.setColor(0);
            g.fillRect(0, screenHeight - 14, screenWidth, 14);
            g.setColor(0xffff00);
            g.setFont(smallFont);
            // Actor.skillCursor must be 0–3 to index the four skill names.
            g.drawString(skillNames[Actor.skillCursor], screenWidth / 2, screenHeight - 2, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    /**
     * 更新并绘制菜单装饰 Actor（自动播放的简单动画）
     */
    private static void updateMenuActor()
    {
        if (menuActor != null)
        {
            menuActor.update();
            menuActor.draw();
        }
    }

    /**
     * 绘制文本到屏幕（'&' 作为换行符）— 缓存分行结果
     * @param text 完整文本串（'&' 作为换行符）
     * @param x X 坐标
     * @param y Y 坐标
     * @param g 绘图上下文
     * @param anchor 对齐方式（2 = 水平居中，1 = 右对齐，其他值直接作为锚点）
     * @param red,green,blue 文字颜色
     * @param clipTop 裁剪区域顶部
     * @param clipBottom 裁剪区域底部
     * @param dummy 为 true 时只分行不绘制
     * @param useOutline 是否绘制描边文字
     * @return true 表示最后一行之后的位置仍在 y=100 以上
     */
    private static boolean drawText(String text, int x, int y, Graphics g, int anchor,
        int red, int green, int blue, int clipTop, int clipBottom, boolean dummy, boolean useOutline)
    {
        int segStart = 0;
        int segEnd = 0;
        int lineY = y;

        // 只缓存文本分行结果（避免每帧重复拆分）
        if (!currentText.equals(text))
        {
            currentText = text;
            textLineCount = 0;
            while (true)
            {
                // 查找下一个 '&' 换行符
                while (segEnd < text.length() && text.charAt(segEnd) != '&')
                {
                    // Scans to the next '&' or the end of the string.
                    segEnd++;
                }
                // Example: "&A&B" gives "", "A", "B". A trailing '&' adds no empty last line, and
                // an empty string matches the initial cache and gives no lines.
                textLines[textLineCount++] = text.substring(segStart, segEnd);
                segEnd++;
                segStart = segEnd;
                // segEnd now points just past the separator, so a separator at the very end stops
                // the loop.
                if (segEnd >= text.length()) break;
            }
        }

        for (int line = 0; line < textLineCount; line++)
        {
            if (!dummy)
            {
                try
                {
                    // The clip is a fixed 176-pixel-wide band between clipTop and clipBottom.
                    g.setClip(0, clipTop, 176, clipBottom - clipTop);
                    g.setFont(smallFont);
                    g.setColor(red, green, blue);
                    // The centred path ignores x and centres on x = 88. Callers that pass TOP|LEFT
                    // fall through to the last branch.
                    if (anchor == 2) // 水平居中
                    {
                        // The outlined path draws through the static graphics rather than g, in a
                        // fixed outline color, and drawOutlinedText resets the clip to the full
                        // screen.
                        if (useOutline)
                        {
                            // 绘制描边文字效果
                            drawOutlinedText(GameScreen.graphics, red, green, blue, textLines[line],
                                1, 41, 190, 88, lineY, Graphics.TOP | Graphics.HCENTER, smallFont);
                        }
                        else
                        {
                            g.drawString(textLines[line], 88, lineY, Graphics.TOP | Graphics.HCENTER);
                        }
                    }
                    else if (anchor == 1) // 右对齐
                    {
                        g.drawString(textLines[line], x, lineY, Graphics.TOP | Graphics.RIGHT);
                    }
                    else
                    {
                        // Any anchor other than 1 or 2 goes straight to drawString; callers here
                        // pass TOP|LEFT or 0.
                        g.drawString(textLines[line], x, lineY, anchor);
                    }
                }
                catch (Exception ex)
                {
                }
            }
            else
            {
                // With dummy set nothing is drawn, but lineY still advances, so the return value
                // can still be used.
                textLines[line].toCharArray();
            }
            // Each line takes 17 px.
            lineY += 17;
        }
        // Example: three lines from y = 20 end at 71, so it returns true; five lines from y = 30
        // end at 115, so it returns false.
        if (lineY < 100)
        {
            return true;
        }
        return false;
    }

    /**
     * 绘制描边文字效果 — 通过四向偏移先绘制描边色，再在中心绘制填充色
     */
    public static final void drawOutlinedText(Graphics g, int textR, int textG, int textB,
        String text, int outlineR, int outlineG, int outlineB, int x, int y, int anchor, Font font)
    {
        // Resets the clip to the full screen, overriding any clip the caller set.
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setFont(font);
        // 四向边框
        g.setColor(outlineR, outlineG, outlineB);
        // The four 1-pixel offsets draw the outline first, so the centre drawn last covers their
        // overlap.
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        // 中心填充
        g.setColor(textR, textG, textB);
        g.drawString(text, x, y, anchor);
    }

    /**
     * 初始化 Actor 对象池及绘制顺序数组
     */
    private static void initActorPool()
    {
        // The pool size of 15 is repeated as a literal in every loop over the pool and in
        // visibleActors.
        actorPool = new Actor[15];
        for (int i = 0; i < 15; i++)
        {
            actorPool[i] = new Actor();
            actorPool[i].clear();
        }
        visibleActors = new Actor[15];
    }

    /**
     * 查找空闲的 Actor 槽位并占用
     * @return 槽位索引，没有空闲时返回 -1
     */
    public static final int findFreeActor()
    {
        for (int i = 0; i < 15; i++)
        {
            Actor actor;
            // The slot is claimed by clearing dead before returning, so the next call gets a
            // different slot.
            if ((actor = actorPool[i]).dead)
            {
                actor.dead = false;
                return i;
            }
        }
        return -1;
    }

    /**
     * 按深度（Y 坐标）排序后绘制所有存活的 Actor
     */
    private static final void drawActors()
    {
        if (!Actor.frozen)
        {
            // Sorting is skipped while frozen, so the draw order stays as it was.
            sortActors(0, visibleActors.length - 1);
        }
        for (int i = 0; i < 15; i++)
        {
            Actor actor;
            // Dead slots stay in the sorted array and are skipped here.
            if (!(actor = visibleActors[i]).dead)
            {
                actor.drawRelative(cameraX, cameraY, true);
            }
        }
    }

    /**
     * 按 posY 对绘制顺序数组进行快速排序
     */
    private static final void sortActors(int low, int high)
    {
        // A quicksort on posY that uses the last element as the pivot; actors with equal posY may
        // change relative order.
        if (high <= low)
        {
            return;
        }
        int left = low - 1;
        int right = high;
        while (true)
        {
            // The pivot element sits at high during the scan.
            int pivot = visibleActors[high].posY;
            while (visibleActors[++left].posY < pivot) {}
            // right stops at low, so the downward scan cannot run below the range.
            while (pivot < visibleActors[--right].posY && right != low) {}
            if (left >= right)
            {
                break;
            }
            Actor tmp = visibleActors[left];
            visibleActors[left] = visibleActors[right];
            visibleActors[right] = tmp;
        }
        // Puts the pivot into its final slot, then sorts each side separately.
        Actor tmp = visibleActors[left];
        visibleActors[left] = visibleActors[high];
        visibleActors[high] = tmp;
        sortActors(low, left - 1);
        sortActors(left + 1, high);
    }

    /**
     * 判断关卡数据中的 Actor 是否应当生成（区域与摄像机视野重叠）
     * @param offset Actor 数据在 actorData 中的偏移
     */
    private static final boolean isActorVisible(int offset)
    {
        byte[] data;
        // Byte 4 of a record holds flags: bit value 8 must be set, and bit value 4 spawns the
        // record regardless of the camera. Otherwise bytes 10–17 give left, top, right and bottom
        // as unsigned shorts.
        if (((data = actorData)[offset + 4] & 8) != 0 && (data[offset + 4] & 2) != 1)
        {
            if ((data[offset + 4] & 4) != 0)
            {
                return true;
            }
            // The far edges are checked first and the near ones after.
            int bottom = readUnsignedShort(data, offset + 16);
            int right = readUnsignedShort(data, offset + 14);
            if (cameraX <= right && cameraY <= bottom)
            {
                int top = readUnsignedShort(data, offset + 12);
                int left = readUnsignedShort(data, offset + 10);
                // The area must overlap the 128×128 camera view. Example: cameraX 100 with right =
                // 90 fails; left = 230 > 100 + 128 also fails.
                if (cameraX + screenWidth >= left && cameraY + screenHeight >= top)
                {
                    return true;
                }
                return false;
            }
            return false;
        }
        return false;
    }

    /**
     * 加载动画数据（t.p 与各 .ani 文件）
     */
    private static void loadResources()
    {
        try
        {
            DataInputStream stream;
            // t.p supplies the rectangle table before the animation tables are sized.
            Actor.loadRects(stream = new DataInputStream(GameScreen.class.getResourceAsStream("/t.p")));
            // Tables for 8 animation sets, then files /0.ani to /7.ani fill one set each by index.
            Actor.initTables(8);
            for (int i = 0; i < 8; i++)
            {
                Actor.loadFrames(stream = new DataInputStream(GameScreen.class.getResourceAsStream("/" + i + ".ani")), i);
                stream.close();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * 从字节数组中读取无符号短整数（大端序）
     * @param data 字节数组
     * @param offset 偏移量（指向高位字节）
     * @return 无符号 16 位整数值
     */
    public static final int readUnsignedShort(byte[] data, int offset)
    {
        int b1;
        // Turns the signed high byte into 0–255.
        if ((b1 = data[offset++]) < 0) b1 += 256;
        // Example: bytes 0x01, 0xF4 give 256 + (-12) = 244, and the fix below adds 256 for 500.
        int result = (b1 <<= 8) + data[offset];
        if (data[offset] < 0) result += 256;
        return result;
    }

    /**
     * 加载关卡地图数据（地图表、对象表、Actor 配置等）
     */
    private static void loadLevelData()
    {
        try
        {
            // The resource path is absolute, built from levelId, e.g. /l3.p for the fourth level.
            DataInputStream stream = new DataInputStream(
                "".getClass().getResourceAsStream("/l" + levelId + ".p"));
            // 读取地图数据表
            staticPlatformCount = stream.readByte();
            // Layout: two byte counts, six shorts per platform, two short object counts, then per
            // object one byte and two shorts, then the actor count, the data length and the raw
            // actor bytes.
            dynamicPlatformCount = stream.readByte();
            platforms = new short[staticPlatformCount + dynamicPlatformCount][6];
            for (int i = 0; i < staticPlatformCount + dynamicPlatformCount; i++)
            {
                platforms[i][0] = stream.readShort();
                platforms[i][1] = stream.readShort();
                platforms[i][2] = stream.readShort();
                platforms[i][3] = stream.readShort();
                platforms[i][4] = stream.readShort();
                platforms[i][5] = stream.readShort();
            }
            // 读取对象表
            staticObjectCount = stream.readShort();
            // The two object counts are summed to size the objects table.
            dynamicObjectCount = stream.readShort();
            objects = new short[staticObjectCount + dynamicObjectCount][3];
            for (int i = 0; i < staticObjectCount + dynamicObjectCount; i++)
            {
                objects[i][0] = stream.readByte();
                objects[i][1] = stream.readShort();
                objects[i][2] = stream.readShort();
            }
            // The actor count and the byte length of the actor data follow the object table.
            actorCount = stream.readShort();
            int dataSize = stream.readShort();
            actorData = new byte[dataSize];
            stream.readFully(actorData, 0, dataSize);
            actorOffsets = new int[actorCount];
            // Starts after the 2-byte count. Each record's leading length gives the next start: a
            // first record of length 20 puts records at offsets 2 and 22.
            int offsetPos = 2;
            for (int i = 0; i < actorCount; i++)
            {
                actorOffsets[i] = offsetPos;
                offsetPos += readUnsignedShort(actorData, offsetPos);
            }
            // actorOffsets is sized by the stream's count and actorIndex by the count inside
            // actorData, so the two must agree.
            initActorArrays();
            stream.close();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * 分步加载资源 — 按 stateTicks 步骤加载不同资源
     * 分多次加载减少单帧阻塞时间
     */
    private final void loadNextAsset()
    {
        try
        {
            // Only ticks 1, 3, 4, 5 and 23 do work; the other ticks just let the bar advance.
            switch (stateTicks)
            {
            case 1:
                // paint has already drawn the logo on this tick, so the image can be dropped now.
                logoImage = null; // 释放 Logo 图片
                initActorPool();  // 初始化 Actor 对象池
                break;
            case 3:
                hasSave = loadRecord(); // 检查是否存在存档
                break;
            case 4:
                loadResources(); // 加载动画数据
                break;
            case 5:
                // 加载道具和特效图片
                sprites[4] = Image.createImage("/wupin.png");
                // Sprite slots 4, 6, 7 and 8 stay loaded for every level; unloadLevelImages never
                // clears them.
                sprites[6] = Image.createImage("/diaochan.png");
                sprites[7] = Image.createImage("/effect.png");
                sprites[8] = Image.createImage("/blood.png");
                break;
            // Loaded on the same tick paint leaves for the menu, so the HUD image exists before
            // any level starts.
            case 23:
                // 加载主角头像（HUD用）
                hudImages[0] = Image.createImage("/zhujiaotouxiang.png");
                break;
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * 重置摄像机到初始位置 — 每关开始时调用
     */
    private static final void resetCamera()
    {
        cameraX = 0;
        cameraY = 0;
        minCameraX = 0;
        mapWidth = 640;      // 标准地图宽度 = 640 像素 (5 屏)
        minY = 68;
        maxY = 116;
        // 640 - 128 = 512.
        maxCameraX = mapWidth - screenWidth;
    }

    /**
     * 从对象池中生成一个 Actor（索引 -> 全局 buffer 位置）
     * @param bufferIndex 全局 buffer 中的索引
     * @return 生成的 Actor 引用，若失败则返回 null
     */
    private static Actor spawnActor(int bufferIndex)
    {
        int freeSlot;
        // With the pool full, nothing is spawned and actorIndex stays -1, so updateWorld tries
        // again the next frame.
        if ((freeSlot = findFreeActor()) >= 0)
        {
            Actor actor = actorPool[freeSlot];
            actor.recordIndex = bufferIndex; // 记录其在关卡数据中的索引
            // recordIndex keeps the record index on the actor. actorIndex maps the record to its pool
            // slot, not to its place in visibleActors.
            actorIndex[bufferIndex] = freeSlot;
            // The record is read into the actor first; reset runs after that.
            actor.load(actorData, actorOffsets[bufferIndex]);
            actor.reset();
            return actor;
        }
        // Callers in this class ignore the result; the pool slot is reached through actorIndex or
        // the pool scan.
        return null;
    }

    /**
     * 初始化敌人/道具数组 — 关卡加载时重置所有 Actor 到空闲状态
     */
    private static final void initActorArrays()
    {
        for (int i = 0; i < 15; i++)
        {
            actorPool[i].clear();
        }
        // The count comes from the first two bytes of the buffer, the same bytes loadLevelData
        // skipped when building offsets.
        actorCount = readUnsignedShort(actorData, 0);
        actorIndex = null;
        System.gc();
        actorIndex = new int[actorCount];
        for (int i = 0; i < actorCount; i++)
        {
            actorIndex[i] = -1; // -1 表示未生成
        }
    }

    /**
     * 每帧更新世界：动态生成敌人、更新所有活跃 Actor、摄像机跟踪
     */
    private static final void updateWorld()
    {
        // 检查每个敌人的生成条件（基于摄像机范围）
        for (int i = 0; i < actorCount; i++)
        {
            // Every record is checked each frame, but already spawned ones are skipped by their
            // index.
            if (actorIndex[i] == -1 && isActorVisible(actorOffsets[i]))
            {
                spawnActor(i);
            }
        }

        // 遍历对象池
        for (int i = 0; i < 15; i++)
        {
            Actor actor;
            if (!(actor = actorPool[i]).dead)
            {
                actor.update();
            }
            // Every slot is copied, dead or alive, so the sort always sees all 15 entries.
            visibleActors[i] = actorPool[i];
        }

        // The camera stops once the level is won or lives run out.
        if (!levelDone && lives >= 0)
        {
            updateCamera();
        }
    }

    /**
     * 绘制循环背景 — 根据摄像机位置平铺背景图实现循环滚动
     */
    private static final void drawBackground()
    {
        int bgWidth = background.getWidth();
        // Example: a 128-wide background with cameraX 300 gives offset 44; the first copy is drawn
        // at -44 and clipped to 84 px, and the second starts at 84.
        int offset = cameraX % bgWidth; // 背景滚动偏移量
        // 背景左侧部分
        graphics.setClip(0, 0, bgWidth - offset, 208);
        graphics.drawImage(background, -offset, 0, Graphics.TOP | Graphics.LEFT);
        // 背景右侧（重复显示）
        graphics.setClip(bgWidth - offset, 0, bgWidth, 208);
        graphics.drawImage(background, bgWidth - offset, 0, Graphics.TOP | Graphics.LEFT);
        // A third copy is needed only when two copies still fall short of the screen width, i.e.
        // for a narrow background.
        int rightEdge = bgWidth - offset + bgWidth;
        if (rightEdge < screenWidth)
        {
            graphics.setClip(rightEdge, 0, screenWidth - rightEdge, 208);
            graphics.drawImage(background, rightEdge, 0, Graphics.TOP | Graphics.LEFT);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // 平铺绘制地表图片
        graphics.drawImage(groundImage, 0, 48, Graphics.TOP | Graphics.LEFT);
        // Three copies of the ground image at x = 0, 43 and 86 cover the strip at y = 48.
        graphics.drawImage(groundImage, 43, 48, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(groundImage, 86, 48, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * 更新摄像机位置 — 跟踪目标角色并限制在地图范围内
     */
    private static final void updateCamera()
    {
        // Horizontal movement is limited to 7 px per frame either way.
        int maxCameraPos = cameraX + 7;
        int minCameraPos = cameraX - 7;
        int targetCamX, targetCamY;
        // 根据角色位置与朝向计算摄像机目标
        if (focusActor == null)
        {
            targetCamX = 0;
            targetCamY = 0;
        }
        else
        {
            // Facing right puts the hero 29 px from the left edge, facing left 60 px, leaving more
            // view ahead. Example: posX 200 facing right aims at 171.
            targetCamX = focusActor.facingRight ? focusActor.posX - 29 : focusActor.posX - 60;
            targetCamY = focusActor.posY - 70;
        }
        // 限制摄像机移动步幅（最多移动 7 像素/帧）
        targetCamX = (targetCamX > maxCameraPos ? maxCameraPos : (targetCamX < minCameraPos ? minCameraPos : targetCamX));

        // Raising minCameraX here is what keeps the camera from returning more than 20 px.
        if (minCameraX < cameraX - 20)
        {
            minCameraX = cameraX - 20; // 摄像机最多回退 20 像素
        }
        if (targetCamX < minCameraX)
        {
            targetCamX = minCameraX;
        }
        // The camera stops at the end of the current page (128 on page 0). It moves a page on only
        // when canAdvanceCamera finds no enemy behind the hero, and from the next frame the limit
        // is 128 px further.
        if (targetCamX > (screenPage + 1) * screenWidth)
        {
            targetCamX = (screenPage + 1) * screenWidth;
            if (canAdvanceCamera())
            {
                screenPage++; // 进入下一屏
            }
        }
        if (targetCamX > maxCameraX)
        {
            targetCamX = maxCameraX;
        }
        // 垂直位置锁定为 0
        if (targetCamY < 0 || targetCamY > 0)
        {
            targetCamY = 0;
        }
        // The vertical target is forced to 0 just above, so cameraY always ends at 0.
        cameraX = targetCamX;
        cameraY = targetCamY;
    }

    /**
     * 是否允许摄像机向前推进（玩家身后仍有敌人时不允许）
     */
    private static final boolean canAdvanceCamera()
    {
        // Any living kind 1–4 actor between minCameraX and the hero's x blocks the scroll.
        for (int i = 0; i < 15; i++)
        {
            Actor actor;
            // 存活、kind 在 1~4、位于玩家左侧且在摄像机最小范围之后
            if (!(actor = actorPool[i]).dead && actor.kind > Actor.TYPE_HERO && actor.kind < Actor.NUM_TYPES &&
                actor.posX < Actor.target.posX && actor.posX > minCameraX)
            {
                return false; // 还有敌人挡道
            }
        }
        return true;
    }

    /**
     * minCameraX 右侧是否已没有存活的 kind 1~4 Actor（过关判定用）
     */
    private static final boolean allActorsBehind()
    {
        // Unlike canAdvanceCamera, this ignores the hero's position: every living kind 1–4 actor
        // right of minCameraX counts.
        for (int i = 0; i < 15; i++)
        {
            Actor actor;
            if (!(actor = actorPool[i]).dead && actor.kind > Actor.TYPE_HERO && actor.kind < Actor.NUM_TYPES &&
                actor.posX > minCameraX)
            {
                return false;
            }
        }
        return true;
    }

    /**
     * 程序被隐藏时模拟按下左软键
     */
    public final void hideNotify()
    {
        // Only during play, and not once the level is finished or waiting for the continue key.
        if (state == 2)
        {
            if (!waitingContinue && !levelDone)
            {
                // The same code keyPressed gives the left soft key; it stays in keyCode until
                // something consumes it or a key release clears it.
                keyCode = 25; // 调出菜单
            }
        }
    }

    public final void showNotify()
    {
    }
}
