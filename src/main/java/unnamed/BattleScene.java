/*
 * Runs one battle stage. loadStage picks the stage's unit rows, and prepareStage loads or reuses
 * each unit's assets, places the fixed-position units and spawns the opening wave. stepBattle then
 * advances every tick: it wakes and updates fighters, spawns the rest of the wave on a cooldown,
 * and rebuilds a draw queue sorted by posY that tickActors paints. The roster array is shared
 * state, and createPlayer must run before prepareStage because prepareStage reads roster. In
 * roster, slots 0 to 9 hold spawned enemies, 10 to 12 hold the same objects as allies, and the
 * last slot holds the player. applyAttack resolves hits against the roster, while effects and
 * itemDrops are reusable pools that grow by one entry when full.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public class BattleScene implements GameConstants
{
    /**
     * Fourteen slots once createPlayer runs. Indices 0 to 9 take spawned enemies, 10 to 12 hold
     * the same objects as allies, and the last slot holds the player, so loops that stop at
     * roster.length - 1 leave the player untouched.
     */
    private BattleSprite[] roster;
    BattleSprite player;
    /**
     * Filled by spawnFormation in slot order. Entry n is also stored in roster slot 10 + n and is
     * placed at position n of spawnFormation's slotPos.
     */
    BattleSprite[] allies = new BattleSprite[3];
    /**
     * Shared pool for owner-fired projectiles and standalone visual effects. A dead entry (alive
     * 0) is reused first. When none is free, the array is copied into one that is one entry
     * longer, so the pool never shrinks during a stage.
     */
    Projectile[] effects = new Projectile[10];
    /**
     * Pool for item and gold pickups. Unlike effects, entries here may be null; they are created
     * lazily by spawnDrop, spawnItemDrop and spawnSequence.
     */
    Projectile[] itemDrops = new Projectile[10];
    GameCanvas canvas;
    OpponentAi ai;
    static final int slotCount = 14;
    /**
     * Current stage rows, set by loadStage, each starting {unitId, count, role}. Role 0 rows are
     * random spawns. Role 1 rows are placed by spawnFormation and also carry a dialog role in
     * column 3 and a stat table selector in column 4.
     */
    byte[][] stageUnits;
    /**
     * Parallel to the asset arrays below and to stageUnits after prepareStage. Entry i is the unit
     * id of stage row i, whose images, frames and pose data sit at index i of each asset array.
     */
    private byte[] unitIds;
    private Image[][] unitImages;
    private short[][][] unitShapeA;
    private short[][][][] unitShapeB;
    private byte[][][][] unitMaskA;
    private byte[][][][] unitMaskB;
    private byte[][][][] unitMaskC;
    private short[][][] unitPoseA;
    private short[][][][][] unitPoseB;
    private byte[][][][][] unitDepthData;
    private byte[][][][][] unitFinalData;
    /**
     * Number of weapon images loadWeaponImages reads. drawWeaponIcon's highest frame, 14, is the
     * last of them.
     */
    final byte poolSize = 15;
    final byte[][][] weaponPoses = new byte[][][]{{{27, 30, 33}, {28, 31, 34}, {29, 32, 35}}, {{36, 39, 42}, {37, 40, 43}, {38, 41, 44}}};
    /**
     * Indices in the player's frameRects table that loadWeaponImages overwrites with its own two
     * rectangles.
     */
    final byte[] weaponRectSlots = new byte[]{47, 48};
    /**
     * Each part is {row in weaponIconRects, transform, x offset, y offset}. drawWeaponIcon draws
     * each part relative to the point it is given.
     */
    final byte[][][] weaponIconParts = new byte[][][]{{{0, 0, -20, -10}, {1, 0, 7, -1}}};
    /**
     * drawWeaponIcon reads columns 1 to 4 of a row as the source x, y, width and height in the
     * chosen weapon image; column 0 is not read there.
     */
    short[][] weaponIconRects = new short[][]{{0, 0, 0, 39, 20}, {0, 33, 44, 5, 6}};
    int[] formationLens = new int[weaponIconParts[0].length];
    /**
     * Offsets added to animated icon frames, picked by frameCounter modulo 10. Offset 0 holds for
     * four frames, then 1, 2 and 1 for two frames each.
     */
    final byte[] weaponIconFrameCycle = new byte[]{0, 0, 0, 0, 1, 1, 2, 2, 1, 1};
    /**
     * Rows indexed by unit id, row 0 being the player. Columns: 0 image file prefix, 1 image
     * count, 2 index into roleOffsets, 3 index for the frame, action, stat and animation tables, 4
     * pose set (-1 for none), 5 palette (-1 for none), 6 and 7 passed to init, 8 walkSpeed and 9
     * jumpInit.
     */
    private byte[][] unitDefs = new byte[][]{{0, 3, 0, 0, 0, -1, 29, 57, 10, 5}, {1, 1, 1, 1, -1, -1, 42, 54, 4, 2}, {1, 1, 1, 2, -1, -1, 42, 54, 4, 2}, {2, 1, 2, 3, -1, -1, 59, 81, 4, 2}, {3, 1, 3, 4, 1, -1, 35, 61, 4, 2}, {4, 1, 4, 5, -1, -1, 34, 54, 4, 2},
        {4, 1, 4, 6, 2, -1, 33, 53, 4, 2}, {5, 1, 5, 7, -1, -1, 79, 56, 4, 2}, {5, 1, 5, 8, -1, 0, 79, 56, 8, 4}, {6, 1, 6, 9, 3, -1, 36, 79, 8, 4}, {7, 1, 7, 10, 4, -1, 43, 73, 4, 2}, {8, 1, 8, 11, -1, -1, 58, 43, 4, 2}, {9, 1, 9, 12, 5, -1, 21, 71, 8, 4}};
    /**
     * Five-value stat rows passed to resetStats, indexed by unit id. Spawned enemies and the
     * player always use this table; role 1 units use it when their stage row's column 4 is 0.
     */
    private short[][] unitStats = new short[][]{{200, 0, 20, 5, 200}, {300, 30, 35, 5, 100}, {400, 35, 30, 5, 100}, {1000, 35, 50, 10, 100}, {300, 20, 30, 5, 100}, {200, 10, 25, 0, 100}, {200, 5, 20, 0, 100}, {500, 10, 30, 10, 100},
        {7000, 30, 60, 20, 100}, {15000, 60, 100, 20, 100}, {15000, 50, 80, 20, 100}, {120, 0, 20, 20, 100}, {10000, 40, 80, 40, 100}
    };
    /**
     * Used in place of unitStats for role 1 units whose stage row has 1 in column 4.
     */
    private short[][] unitStatsAlt = new short[][]{{200, 0, 20, 5, 200}, {400, 30, 35, 5, 100}, {400, 35, 30, 5, 100}, {800, 30, 45, 10, 100}, {400, 20, 30, 5, 100}, {350, 10, 25, 0, 100}, {350, 5, 20, 0, 100}, {500, 10, 30, 10, 100},
        {10000, 30, 70, 20, 100}, {16000, 100, 120, 20, 100}, {18000, 50, 90, 20, 100}, {200, 0, 20, 20, 100}, {15000, 40, 90, 40, 100}
    };
    byte unitSide;
    /**
     * Draw queue rebuilt every stepBattle and kept sorted by ascending posY, with ties broken by
     * order. tickActors paints it in index order, so later entries cover earlier ones. It holds at
     * most 30 actors.
     */
    Actor[] actorQueue = new Actor[30];
    /**
     * Scratch references used by insertActor to carry displaced entries one slot to the right.
     */
    Actor actorSlot;
    Actor actorTemp;
    /**
     * Reused result buffer of computeOverlap. Every call overwrites it, so a caller must use the
     * values before the next computeOverlap call.
     */
    private int[] overlapBox = new int[]{0, 0, 0};
    private int overlapRight;
    /**
     * Distances from the last hitTest call, kept as fields so they stay readable after it returns.
     */
    int dxDist;
    int dyDist;
    int dzDist;
    int pendingIndex;
    Image[][] effectImages;
    Image[] hudIcons;
    Image digitImage;
    short[][][][] effectFrames;
    byte[][][][] effectData;
    /**
     * Per effect index, a list of five-number rows handed to initFromSprite. loadEffectAssets
     * loads an image only for non-empty rows, so index 1 has no image.
     */
    short[][][] effectTable = new short[][][]{
            {{0, 40, 15, 67, 2}, {0, 25, 10, 100, 5}, {0, 0, 0, 151, 9}}, {}, 
            {{0, 61, 47, 25, 32}, {0, 56, 0, 37, 46}, {0, 2, 40, 49, 35}, {0, 1, 1, 54, 28}}, 
            {{0, 58, 0, 28, 28}, {0, 29, 0, 28, 28}, {0, 0, 0, 28, 28}}, 
            {{0, 29, 4, 31, 34}, {0, 0, 0, 26, 25}, {0, 3, 26, 20, 20}}};
    final short[][] portraitRects = new short[][]{{0, 102, 0, 11, 21}, {0, 0, 0, 11, 21}, {0, 11, 0, 11, 21}, {0, 22, 0, 11, 21}, {0, 33, 0, 14, 21}, {0, 47, 0, 11, 21}, {0, 58, 0, 11, 21}, {0, 69, 0, 11, 21}, {0, 80, 0, 11, 21}, {0, 91, 0, 11, 21}, {1, 93, 0, 10, 19}, {1, 0, 0, 10, 19}, {1, 10, 0, 10, 19}, {1, 20, 0, 10, 19}, {1, 30, 0, 13, 19}, {1, 43, 0, 10, 19}, {1, 53, 0, 10, 19}, {1, 63, 0, 10, 19}, {1, 73, 0, 10, 19}, {1, 83, 0, 10, 19}};
    /**
     * drawDigitTile reads columns 1 to 4 as the source x, y, width and height in digitImage. Rows
     * 0 to 9 are drawn for digit values, and rows 10 and 11 are the two suffix tiles drawNumber
     * chooses between.
     */
    final short[][] digitRects = new short[][]{{0, 0, 0, 23, 24}, {0, 23, 0, 11, 24}, {0, 35, 0, 23, 24}, {0, 58, 0, 23, 24}, {0, 2, 24, 23, 24}, {0, 25, 24, 22, 24}, {0, 47, 24, 23, 24}, {0, 70, 24, 22, 24}, {0, 0, 48, 23, 24}, {0, 26, 48, 23, 24}, {0, 0, 72, 52, 49}, {0, 52, 48, 41, 38}};
    // 掉落表 [档位][单位类型] = {道具id, 累计几率, ...}
    byte[][][] dropTable = new byte[][][]{
            {{}, 
            		{1, 10, 18, 20, 20, 30}, 	
            		{1, 10, 2, 20, 8, 30, 21, 40}, 
            		{7, 15, 3, 20, 2, 25, 4, 30, 6, 35}, 
            		{0, 10, 1, 20, 19, 30}, 
            		{0, 10, 17, 20, 20, 30}, 
            		{0, 10, 18, 20, 5, 30}, 
            		{22, 10, 19, 30}, 
            		{22, 30, 21, 50, 3, 60, 7, 90, -1, 100}, 
            		{25, 20, 26, 35, 35, 55, 4, 60, 6, 70, 8, 80, 7, 90, -4, 100}, 
            		{23, 10, 24, 45, 33, 55, 0, 60, 1, 70, 4, 80, 6, 90, -3, 100}, 
            		{22, 20, 18, 30}, 
            		{24, 20, 26, 50, 4, 65, 6, 70, 21, 75, 20, 80, 34, 90, -2, 100}}, 
            		
            {{}, 
            		{1, 10, 18, 20, 20, 30}, 
            		{1, 10, 2, 20, 8, 30, 21, 40}, 
            		{7, 20, 3, 30, 2, 40, 4, 50, 6, 60}, 
            		{0, 10, 1, 20, 19, 30}, 
            		{0, 10, 17, 20, 20, 30}, 
            		{0, 10, 18, 20, 5, 30}, 
            		{22, 20, 19, 30},
            		{22, 30, 21, 40, 3, 60, 7, 80, -1, 100}, 
            		{25, 20, 26, 35, 35, 40, 4, 50, 6, 60, 8, 70, 7, 80, -4, 100}, 
            		{23, 10, 24, 25, 33, 40, 0, 50, 1, 60, 4, 70, 6, 80, -3, 100}, 
            		{22, 20, 18, 30}, 
            		{24, 20, 26, 30, 4, 40, 6, 50, 21, 60, 20, 70, 34, 80, -2, 100}}, 

            {{}, 
            		{1, 10, 18, 20, 20, 30}, 
            		{1, 10, 2, 20, 8, 30, 21, 40}, 
            		{7, 20, 3, 30, 2, 40, 4, 50, 6, 60}, 
            		{0, 10, 1, 20, 19, 30}, 
            		{0, 10, 17, 20, 20, 30}, 
            		{0, 10, 18, 20, 5, 30}, 
            		{22, 20, 19, 30}, 
            		{22, 30, 21, 40, 3, 60, 7, 70, -1, 100}, 
            		{23, 15, 24, 30, 25, 40, 26, 50, 4, 60, 6, 70, -4, 100}, 
            		{23, 15, 24, 30, 25, 40, 26, 50, 4, 60, 6, 70, -3, 100}, 
            		{22, 20, 18, 30}, 
            		{23, 15, 24, 30, 25, 40, 26, 50, 4, 60, 6, 70, -2, 100}}};
    /**
     * Last roll of 0 to 99 made by spawnDrop or spawnItemDrop.
     */
    byte randRoll;
    /**
     * Extra points added to one drop threshold when the current task wants that item; spawnDrop
     * resets it for each pair it checks.
     */
    byte rollBonus;
    int[] bossData = null;
    int[] bossStage = null;
    /**
     * Random spawn position, rolled by rollSpawnPosition just before each enemy is placed.
     * spawnDepth is subtracted from mapHeight to give the depth.
     */
    private short spawnPosX;
    private short spawnDepth;
    /**
     * Ticks until the next enemy may spawn. spawnEnemy sets it after each placement, and
     * stepBattle lowers it by one per tick while spawns remain. Any value below 1 allows a spawn.
     */
    short spawnCooldown;

    /**
     * Enemies placed so far in this stage; spawnEnemy stops once this reaches totalSpawns.
     */
    public byte spawnedCount;

    /**
     * Sum of the count column over role 0 rows, worked out by loadStage.
     */
    public byte totalSpawns;
    Image[] panelImages;
    Image[] statusImages;
    /**
     * Width of the bar fill image, read from panelImages[1] after loading.
     */
    byte panelWidth;
    byte panelOffset;
    /**
     * Start offsets into /data/romo.thumb, chosen by unitDefs column 2.
     */
    short[] roleOffsets = new short[]{0, 570, 1220, 2014, 2508, 3374, 4084, 4890, 5324, 5398};
    /**
     * Stamina price of each move index, read by canAffordMove and trySpend; index 0 costs nothing.
     */
    final short[] moveCosts = new short[]
    {
        0, 25, 20, 15, 35, 30, 25, 50, 45, 40
    };

    /**
     * Value of the last gold item picked up, kept after pickUpNearbyItem returns.
     */
    short lastGoldPickup;
    Image cursorImage;
    /**
     * True while the scripted sequence runs. While set, updateFighters returns at once and
     * prepareStage places the script's items; tutorialStep clears it after its tenth step.
     */
    boolean scriptRunning;
    // Never set by the game: autoFight would speed up spawns and wake enemies at once, and a
    // fightState above 0 would stop all damage and send on-screen enemies away.
    boolean autoFight;
    byte fightState;
    /**
     * Ticks spent on the current tutorial step; reset to 0 as each step ends.
     */
    short tutorialTimer;
    byte tutorialStepIndex;

    /**
     * Loads HUD images, fills the effect pool and loads effect assets before building the AI.
     * initEffectPool has to come before any spawn, because spawnEffect and spawnProjectile read
     * effects entries without a null check.
     */
    public BattleScene(final GameCanvas canvas)
    {
        this.canvas = canvas;
        loadHudImages();
        initEffectPool();
        loadEffectAssets();
        ai = new OpponentAi(canvas);
    }

    /**
     * Needs loadStage (for stageUnits) and createPlayer (for roster). For each stage row it
     * searches the previous stage's arrays for reusable assets and loads what is still missing.
     * Only then does it swap all arrays in, so the old arrays stay readable during the search. It
     * then deactivates everyone but the player, places the formation and spawns the opening wave.
     */
    void prepareStage()
    {
        final byte[] newIds = new byte[stageUnits.length];
        final Image[][] newImages = new Image[stageUnits.length][];
        final short[][][] newShapeA = new short[stageUnits.length][][];
        final short[][][][] newShapeB = new short[stageUnits.length][][][];
        final byte[][][][] newMaskA = new byte[stageUnits.length][][][];
        final byte[][][][] newMaskB = new byte[stageUnits.length][][][];
        final byte[][][][] newMaskC = new byte[stageUnits.length][][][];
        final short[][][] newPoseA = new short[stageUnits.length][][];
        final short[][][][][] newPoseB = new short[stageUnits.length][][][][];
        final byte[][][][][] newDepth = new byte[stageUnits.length][][][][];
        final byte[][][][][] newFinal = new byte[stageUnits.length][][][][];
        for (int u = 0; u < newImages.length; u++)
        {
            final byte unitId = stageUnits[u][0];
            // Old arrays exist only after an earlier prepareStage and are nulled by clearStage, so
            // after clearStage nothing is reused and every asset is loaded again.
            if (unitImages != null || unitShapeB != null || unitMaskA != null || unitMaskB != null || unitMaskC != null)
            {
                for (int s = 0; s < unitIds.length; ++s)
                {
                    // Images are shared across unit ids with the same image prefix and palette.
                    // For example, ids 1 and 2 both have prefix 1 and no palette, so a stage with
                    // id 2 can take the images a previous stage loaded for id 1.
                    if (newImages[u] == null && unitImages != null && unitDefs[unitId][0] == unitDefs[unitIds[s]][0] && unitDefs[unitId][5] == unitDefs[unitIds[s]][5])
                    {
                        newImages[u] = unitImages[s];
                    }
                    // Frame and pose data depend on the unit id itself, so they are reused only on
                    // an exact id match.
                    if (newShapeB[u] == null && unitId == unitIds[s])
                    {
                        newShapeA[u] = unitShapeA[s];
                        newShapeB[u] = unitShapeB[s];
                        newMaskA[u] = unitMaskA[s];
                        newMaskB[u] = unitMaskB[s];
                        newMaskC[u] = unitMaskC[s];
                    }
                    if (newPoseA[u] == null && unitId == unitIds[s])
                    {
                        newPoseA[u] = unitPoseA[s];
                        newPoseB[u] = unitPoseB[s];
                        newDepth[u] = unitDepthData[s];
                        newFinal[u] = unitFinalData[s];
                    }
                }
            }
            // Anything not found in the old arrays is read from resources. Pose data is loaded
            // only for units whose column 4 is not -1; for other units it stays null.
            if (newImages[u] == null)
            {
                newImages[u] = loadImages(unitDefs[unitId][0], unitDefs[unitId][1], unitDefs[unitId][2], unitDefs[unitId][5]);
            }
            if (newShapeB[u] == null)
            {
                newShapeA[u] = loadRoleOffsets(unitDefs[unitId][2]);
                newShapeB[u] = loadRoleFrames(unitDefs[unitId][3]);
                newMaskA[u] = loadRoleData(unitDefs[unitId][3]);
                newMaskB[u] = loadStatData(unitDefs[unitId][3]);
                newMaskC[u] = loadAnimData(unitDefs[unitId][3]);
            }
            if (newPoseA[u] == null && unitDefs[unitId][4] != -1)
            {
                newPoseA[u] = loadRectData(unitDefs[unitId][4]);
                newPoseB[u] = loadPoseFrames(unitDefs[unitId][4]);
                newDepth[u] = loadPoseData(unitDefs[unitId][4]);
                newFinal[u] = loadDepthData(unitDefs[unitId][4]);
            }
            newIds[u] = unitId;
        }
        // Replacing the arrays drops references to assets the new stage does not use.
        unitIds = newIds;
        unitImages = newImages;
        unitShapeA = newShapeA;
        unitShapeB = newShapeB;
        unitMaskA = newMaskA;
        unitMaskB = newMaskB;
        unitMaskC = newMaskC;
        unitPoseA = newPoseA;
        unitPoseB = newPoseB;
        unitDepthData = newDepth;
        unitFinalData = newFinal;
        // Stops before the last slot so the player stays active. Every other slot is marked
        // inactive, ready to be refilled by spawnFormation and spawnEnemy.
        for (int i = 0; i < roster.length - 1; ++i)
        {
            if (roster[i] != null)
            {
                roster[i].activeGroup = 0;
            }
        }
        
        for (int i = 0; i < allies.length; ++i)
        {
            if (allies[i] != null)
            {
                allies[i].activeGroup = 0;
            }
        }
        
        // Drops and effects from the previous stage are hidden but kept for reuse.
        for (int i = 0; i < itemDrops.length; ++i)
        {
            if (itemDrops[i] != null)
            {
                itemDrops[i].alive = 0;
            }
        }
        for (int i = 0; i < effects.length; ++i)
        {
            if (effects[i] != null)
            {
                effects[i].alive = 0;
            }
        }
        spawnedCount = 0;
        spawnFormation();
        // Each pass clears the cooldown so spawnEnemy can place another enemy at once; spawnEnemy
        // sets it back after every placement. If all ten enemy slots fill, the remaining calls
        // place nothing and those spawns wait for stepBattle.
        for (int i = 0; i < totalSpawns; ++i)
        {
        	//立即生成怪
            spawnCooldown = 0;
            spawnEnemy();
        }
        // The scripted items are placed after the drop pool has been cleared above, so they take
        // the first three drop slots.
        if (scriptRunning)
        {
            spawnSequence();
        }
    }
    
    /**
     * Places every role 1 unit at one of three fixed positions, in row order. The counts of all
     * role 1 rows must add up to at most three, the size of allies. Example: a row {9, 1, 1, 5, 0}
     * puts unit 9 into slot 0 at (600, 310), and the next such unit goes to slot 1 at (450, 350).
     */
    public void spawnFormation()
    {
        final short[][] slotPos = {{600, 310}, {450, 350}, {300, 260}};
        byte slot = 0;
        for (int u = 0; u < stageUnits.length; ++u)
        {
            switch (stageUnits[u][2])
            {
            case 1:
                for (int n = 0; n < stageUnits[u][1]; ++n)
                {
                    // prepareUnit keeps an existing sprite that already has the right type. The
                    // roster entry then points at the same object, so stepBattle, applyAttack and
                    // the draw queue all see it.
                    allies[slot] = prepareUnit(allies[slot], (byte) (roster.length - 1 - 3 + slot), u);
                    roster[roster.length - 1 - 3 + slot] = allies[slot];
                    allies[slot].setState((byte) 0, (byte) 0, (byte) 0);
                    // Column 4 picks unitStats when it is 0 and unitStatsAlt when it is 1; every
                    // role 1 row in loadStage uses one of these two values.
                    short[][] statTable = null;
                    if (stageUnits[u][4] == 0)
                    {
                        statTable = unitStats;
                    }
                    else if (stageUnits[u][4] == 1)
                    {
                        statTable = unitStatsAlt;
                    }
                    // dropTier is passed to hasBuff below, which uses it to choose a drop table.
                    allies[slot].dropTier = stageUnits[u][4];
                    allies[slot].resetStats(statTable[allies[slot].typeId]);
                    allies[slot].activeGroup = 1;
                    allies[slot].onStatusEvent(1);
                    short sx = slotPos[slot][0];
                    short sy = slotPos[slot][1];
                    allies[slot].roleId = stageUnits[u][3];
                    // A non-null moveModeTable also makes applyAttack skip this unit while its
                    // aiState is still 0.
                    allies[slot].moveModeTable = getRoleSlots(allies[slot].typeId);
                    allies[slot].hurtTimer = 0;
                    allies[slot].mode = 0;
                    allies[slot].aiState = 0;
                    allies[slot].setPosition(sx, 0, sy);
                    allies[slot].walkSpeed = unitDefs[allies[slot].typeId][8];
                    allies[slot].jumpInit = unitDefs[allies[slot].typeId][9];
                    allies[slot].setHeading((byte) -1);
                    allies[slot].showShadow = hasBuff(allies[slot].typeId, allies[slot].dropTier);
                    ++slot;
                }
                break;
            default:
                break;
            }
        }
    }

    // 处理战斗过程中的角色逻辑
    private void updateFighters()
    {
        // During the scripted sequence role 1 units are not driven at all. Otherwise each active
        // one waits in aiState 0 until the player is within 100 px horizontally with recoveryTimer
        // at 0. It then shows its opening dialog if it has a role and hands control to the AI on
        // every later tick.
        if (scriptRunning)
            return;
        for (int i = 0; i < allies.length; ++i)
        {
            if (allies[i] == null || allies[i].activeGroup != 1)
            {
                continue;
            }
            switch (allies[i].aiState)
            {
                case 0: // 等待玩家靠近
                    if (player.recoveryTimer == 0 && Math.abs(player.posX - allies[i].posX) < 100)
                    {
                        if (allies[i].roleId > -1)
                        {
                            showDialog(allies[i], (byte) 1);
                            // When the dialog opens, the player's state is reset to 0, except in
                            // state 5.
                            if (player.state != 5)
                                player.setState((byte) 0, (byte) 0, (byte) 0);
                        }
                        allies[i].aiState = 1;
                    }
                    break;
                case 1: // 自动战斗
                    ai.update(allies[i]);
                    break;
            }
        }

    }
   
    
    // 角色台词
    final String[][][][] dialogTexts()
    {
    	// Indexed [group][roleId][variant][line]. Each role has the same number of variants in
    	// both groups, so a variant picked by showDialog for one group also exists in the other. A
    	// new array is built on every call.
    	final String[][][][] dialogs = {
                {
                    {{"小潘，对不起了……"}},
                    {{"再见……我美丽的人生……"}, {"我真的好想……再活五百年……"}},
                    {{"算你狠，这次就先饶了你！"}},
                    {{"这……不可能！！！！！！"}},
                    {{"我……太大意了！"}, {"老子会报仇的！"}},
                    {{"任务失败，我该怎么办呢？"}},
                    {{"自古英雄出少年，后会有期。"}},
                    {{"你的刀，竟然也是……"}, {"很好……很强大……"}},
                    {{"嗷……"}},
                    {{"喵……"}}
                },
                {
                    {{"呵呵，小家伙，想多管闲事嘛？", "本少就送你去见武大郎！"}},
                    {{"人生如此美妙，为何急着来送死？", "不过，死在本少手里，确实是一种荣耀。", "呵呵呵呵呵呵呵呵呵。"},
                        {"你……你怎么又来了……", "难道说你也被本少的魅力吸引了么？"}},
                    {{"哈哈哈哈，真是不知道天高地厚！", "小鬼，老子要宰了你！"}},
                    {{"这次让你知道我的厉害！", "死吧！死吧！死吧！哈哈哈哈！"}},
                    {{"小鬼，没听说过我蒋门神么！", "你把老子我惹毛了！看招。"},
                        {"小鬼快滚！老子不想再见到你了！", "快滚！快滚！快滚！"}},
                    {{"我只是奉命行事，但不愿滥杀无辜。", "不过我就领教一下小兄弟的高招吧。"}},
                    {{"我们又见面了。", "来，我们再打一场吧。"}},
                    {{"我的宝刀，是拾取绑定的极品装备。", "小兄弟，你要挑战一下嘛？"},
                        {"很少有人值得我用全力出手。", "小兄弟，咱们切磋一下？"}},
                    {{"嗷！", "嗷嗷嗷嗷嗷嗷！"}},
                    {{"嗷嗷嗷嗷嗷嗷嗷嗷！", "嗷嗷嗷嗷嗷嗷嗷嗷！"}}
                }};
    	return dialogs;
    }

    /**
     * Chooses the unit rows for the current map and level. unitTable is indexed [mapId][levelId -
     * 1][variant]. Variant 0 is used unless a spawnTable row matches the current level and task,
     * in which case that row's variant applies.
     */
    void loadStage()
    {
        // A row of three is {unitId, count, role 0}, e.g. {2, 2, 0} is two random spawns of unit
        // 2. A row of five adds the dialog role and stat table, e.g. {9, 1, 1, 5, 0} is one unit 9
        // placed by spawnFormation with dialog role 5 and unitStats.
        final byte[][][][][] unitTable = {
        		// 副本1
        		{
        			{{{11, 4, 0}}},
        			{{{11, 4, 0}}},
					{{{5, 2, 0}, {6, 2, 0}}},
					{{{5, 2, 0}, {6, 2, 0}}},
					{{{7, 2, 0}, {11, 2, 0}}},
					{{{3, 2, 0}, {7, 2, 0}}},
        			{{{1, 2, 0}, {4, 2, 0}}},
        			{{{4, 4, 0}}},
        			{{{2, 2, 0}, {1, 2, 0}}},
        			{{{2, 2, 0}, {3, 2, 0}}, {{9, 1, 1, 5, 0}, {4, 1, 0}, {2, 2, 0}}},
        			{{{1, 1, 0}, {4, 1, 0}, {3, 2, 0}}, {{12, 1, 1, 1, 1}, {10, 1, 1, 4, 1}}}},
        		// 副本2
        		{
        			{{{5, 4, 0}}},
					{{{7, 4, 0}}},
					{{{5, 2, 0}, {6, 2, 0}}},
					{{{3, 4, 0}}},
					{{{5, 2, 0}, {6, 2, 0}}},
        			{{{7, 4, 0}}},
        			{{{1, 2, 0}, {4, 1, 0}, {7, 1, 0}}},
        			{{{7, 4, 0}}, {{8, 1, 1, 8, 0}}},
        			{{{2, 2, 0}, {4, 2, 0}}},
        			{{{5, 2, 0}, {4, 2, 0}}, {{8, 1, 1, 9, 0}, {7, 2, 0}}}},
        		// 副本3				
        		{
        			{{{5, 2, 0}, {6, 2, 0}}},
					{{{5, 2, 0}, {6, 2, 0}}},
					{{{7, 4, 0}}},
					{{{11, 2, 0}, {1, 2, 0}}},
					{{{11, 2, 0}, {7, 2, 0}}},
        			{{{3, 2, 0}, {7, 2, 0}}, {{8, 3, 1, 9, 1}}},
        			{{{2, 2, 0}, {4, 2, 0}}},
        			{{{3, 4, 0}}, {{10, 1, 1, 2, 0}}}},
        		// 副本4
        		{
        			{{{11, 4, 0}}},
					{{{5, 2, 0}, {6, 2, 0}}},
					{{{5, 2, 0}, {6, 1, 0}, {11, 1, 0}}},
					{{{1, 1, 0}, {4, 1, 0}, {2, 2, 0}}},
					{{{3, 1, 0}, {2, 1, 0}, {4, 2, 0}}},
        			{{{1, 2, 0}, {4, 2, 0}}},
        			{{{7, 4, 0}}},
        			{{{5, 2, 0}, {6, 2, 0}}},
        			{{{3, 2, 0}, {7, 1, 0}, {11, 1, 0}}},
        			{{{3, 4, 0}}, {{9, 1, 1, 7, 1}, {8, 1, 1, 9, 1}}},
        			{{{7, 2, 0}, {11, 2, 0}}, {{9, 1, 1, 6, 1}, {12, 1, 1, 1, 1}, {10, 1, 1, 4, 1}}}},
        		// 副本5
        		{
        			{{{5, 2, 0}, {6, 2, 0}}},
					{{{5, 2, 0}, {6, 2, 0}}},
					{{{1, 2, 0}, {2, 2, 0}}},
					{{{1, 2, 0}, {2, 2, 0}}},
					{{{3, 2, 0}, {4, 2, 0}}},
        			{{{2, 2, 0}, {4, 2, 0}}},
        			{{{3, 2, 0}, {2, 1, 0}, {4, 1, 0}}, {{12, 1, 1, 1, 0}, {3, 3, 0}}},
        			{{{3, 4, 0}}, {{12, 1, 1, 0, 0}}},
        			{{{1, 2, 0}, {2, 2, 0}}},
        			},	
        		// 副本6				
        		{
        			{{{11, 4, 0}}},
        			{{{5, 4, 0}}},
					{{{5, 2, 0}, {6, 2, 0}}},
					{{{3, 2, 0}, {11, 2, 0}}},
					{{{11, 4, 0}}},
					{{{1, 2, 0}, {4, 2, 0}}},
					{{{2, 2, 0}, {4, 2, 0}}},
					{{{11, 2, 0}, {3, 2, 0}}},
					{{{11, 4, 0}}},
					{{{11, 2, 0}, {3, 2, 0}}, {{9, 1, 1, 7, 0}, {3, 3, 0}}},
                    },				
        		// 副本7				
                {
                    {{{5, 2, 0}, {4, 2, 0}}},
                    {{{2, 4, 0}}},
                    {{{3, 4, 0}}},
                    {{{1, 1, 0}, {2, 1, 0}, {4, 2, 0}}},
                    {{{3, 4, 0}}},
                    {{{3, 2, 0}, {2, 2, 0}}, {{10, 1, 1, 3, 0}, {3, 2, 0}}, {{10, 1, 1, 4, 0}, {3, 3, 0}} },
                }		
        };
        // Each row is {level, taskChapter, taskIndex, variant}: the task chapter and the task index within
        // it, less one, so a row with 2 here matches taskChapter 3.
        final byte[][][] spawnTable = {{{10, 1, 0, 1}, {11, 4, 1, 1}}, // 关卡 步骤 子步骤 引导类型
        		{{8, 2, 0, 1}, {10, 2, 6, 1}}, 
        		{{6, 4, 4, 1}, {8, 3, 0, 1}}, 
        		{{10, 4, 2, 1}, {11, 4, 0, 1}}, 
                {{7, 3, 6, 1}, {8, 2, 1, 1}}, 
                {{10, 4, 3, 1}}, 
                {{6, 3, 1, 1}, {6, 3, 4, 2}}, 
        		};
        scriptRunning = false;
        // Stays 0 when no spawnTable row matches, selecting each level's first variant.
        byte variant = 0;
        for (int i = 0; i < spawnTable[GameConfig.mapId].length; ++i)
        {
            if (GameConfig.levelId == spawnTable[GameConfig.mapId][i][0] && GameConfig.taskChapter == spawnTable[GameConfig.mapId][i][1] + 1 && GameConfig.taskIndex == spawnTable[GameConfig.mapId][i][2])
            {
                variant = spawnTable[GameConfig.mapId][i][3];
                // The scripted sequence (scriptRunning) starts only in normal mode, at taskChapter 3 with
                // taskIndex 0.
                if (!canvas.world.hardMode)
                {
                    if (GameConfig.taskChapter == 3 && GameConfig.taskIndex == 0)
                    {
                        scriptRunning = true;
                        tutorialStepIndex = 0;
                        break;
                    }
                }
                break;
            }
        }
        
        stageUnits = unitTable[GameConfig.mapId][GameConfig.levelId - 1][variant];
        
        totalSpawns = 0;
        spawnedCount = 0;
        // Only role 0 rows count toward totalSpawns, since role 1 units come from spawnFormation.
        // Example: rows {2, 2, 0}, {3, 2, 0} give 4, and an extra {9, 1, 1, 5, 0} adds nothing.
        for (int i = 0; i < stageUnits.length; ++i)
        {
            if (stageUnits[i][2] == 0)
            {
                totalSpawns += stageUnits[i][1];
            }
        }
    }

    /**
     * Builds a new roster and puts a fully loaded unit 0 in its last slot as the player, at x 50
     * and depth screenHeight - 60. Because the roster is replaced, this has to run before
     * prepareStage. It ends with loadWeaponImages, which needs player to be set first.
     */
    void createPlayer()
    {
        roster = new BattleSprite[slotCount];
        if (roster[roster.length - 1] == null)
        {
            roster[roster.length - 1] = new BattleSprite(canvas);
            roster[roster.length - 1].walkSpeed = unitDefs[0][8];
            roster[roster.length - 1].jumpInit = unitDefs[0][9];
            roster[roster.length - 1].setPosition(50, 0, canvas.screenHeight - 60);
            final Image[] images = loadImages(unitDefs[0][0], unitDefs[0][1], unitDefs[0][2], unitDefs[0][5]);
            roster[roster.length - 1].init(images, (byte) (roster.length - 1), (byte) 0, loadRoleOffsets(unitDefs[0][2]), loadRoleFrames(unitDefs[0][3]), loadRoleData(unitDefs[0][3]), loadStatData(unitDefs[0][3]), loadAnimData(unitDefs[0][3]), unitDefs[0][6],
                    unitDefs[0][7]);
            roster[roster.length - 1].setMapData(loadRectData(unitDefs[0][4]), loadPoseFrames(unitDefs[0][4]), loadPoseData(unitDefs[0][4]), loadDepthData(unitDefs[0][4]));
        }
        player = roster[roster.length - 1];
        // showShadow is switched off for the player, while enemies and role 1 units get it from
        // hasBuff.
        player.showShadow = false;
        player.mode = 0;
        player.aiState = 1;
        player.activeGroup = 1;
        player.resetStats(unitStats[0]);
        loadWeaponImages();
    }

    /**
     * Installs two pose rectangles at frameRects slots 47 and 48. It then loads fifteen weapon
     * images, /role/02.thumb to /role/016.thumb, and hands them to the player together with
     * weaponPoses and the slot list.
     */
    private void loadWeaponImages()
    {
        // These pose rows are installed at the weaponRectSlots indices (47 and 48) in the player's
        // pose table.
        short[][] poseSets = {{2, 0, 20, 39, 24}, {2, 0, 0, 39, 20}};
        for (int i = 0; i < weaponRectSlots.length; ++i)
        {
            player.frameRects[weaponRectSlots[i]] = poseSets[i];
        }
        Image[] images = new Image[poolSize];
        for (int i = 0; i < poolSize; ++i)
        {
            images[i] = canvas.loadImageFromResource(("/role/0" + (i + 2) + ".thumb"));
        }
        player.setResources(images, weaponPoses, weaponRectSlots);
    }

    /**
     * Draws a role icon built from the parts in weaponIconParts. Columns 9 and up are animated by
     * adding 0, 1 or 2 from weaponIconFrameCycle, chosen by frameCounter. Column 10 starts from frame
     * 12, so it cycles through frames 12 to 14.
     */
    void drawWeaponIcon(final byte id, final int x, final int y)
    {
        // An animated column starts from its own index (9), or from 12 for column 10, and then
        // adds the cycle offset.
        byte column = toWeaponImageIndex(id);
        byte frame = column;
        if (column >= 9)
        {
            if (frame == 10)
            {
                frame = 12;
            }
            // Example: with frameCounter 7 the cycle gives 2, so column 9 draws frame 11 and
            // column 10 draws frame 14.
            frame += weaponIconFrameCycle[GameCanvas.frameCounter % weaponIconFrameCycle.length];
        }
        // Each part copies one source rectangle with its transform to (x + dx, y + dy). For
        // example, part 0 draws rect 0 at (x - 20, y - 10) and part 1 draws rect 1 at (x + 7, y -
        // 1).
        for (int p = 0; p < weaponIconParts[0].length; ++p)
        {
            canvas.drawRegion(player.weaponImages[frame], weaponIconRects[weaponIconParts[0][p][0]][1], weaponIconRects[weaponIconParts[0][p][0]][2], weaponIconRects[weaponIconParts[0][p][0]][3], weaponIconRects[weaponIconParts[0][p][0]][4], weaponIconParts[0][p][1],
                    weaponIconParts[0][p][2] + x, weaponIconParts[0][p][3] + y, 20);
        }
    }

    /**
     * Sets the player's weapon stage, then refreshes the frame image and reloads stats for it.
     */
    void equipWeapon(final int pose)
    {
        player.stage = (byte) pose;
        player.updateFrameImage();
        player.loadStats();
    }

    /**
     * Maps an item id to a weapon image column: ids 21 and up give 10, id 20 gives 5, and others
     * give their last digit. Examples: 13 gives 3, 20 gives 5, 24 gives 10.
     */
    byte toWeaponImageIndex(final int id)
    {
        int index = 0;
        if (id >= 21)
            index = 10;
        else
        {
            index = (id == 20) ? 5 : (id % 10);
        }
        return (byte) index;
    }

    /**
     * Sets up a projectile from its owner's graphics, creating a Projectile only when none is
     * passed in. kind is the owner's unit id and selects the anchor list through unitDefs column
     * 4. action picks both the frame data and the anchor within that list, so an owner is expected
     * to have a pose set, since -1 is not a valid anchors index.
     */
    Projectile addProjectileSprite(final BattleSprite owner, Projectile projectile, final int index, final byte kind, final byte action, final Image[] images, final short[][] pose, final short[][][][] poseFrames, final byte[][][][] maskA,
            final byte[][][][] maskB, final byte layer)
    {
        final byte[][][] anchors = {{{24, 68}}, {{27, 5}}, {{45, 10}}, {{49, 80}}, {{45, 45}}, {{11, 10}, {43, 43}}};
        if (projectile == null)
        {
            projectile = new Projectile(canvas);
        }
        projectile.setOwner(owner);
        projectile.initFromSprite(images, (byte) index, action, (byte) 14, pose, poseFrames[action], maskA[action], maskB[action], (byte[][][]) null, anchors[unitDefs[kind][4]][action][0], anchors[unitDefs[kind][4]][action][1], layer);
        return projectile;
    }

    /**
     * Loads count images named /role/<prefix><i>.thumb, each paired with
     * /data/role<palette><i>.data when a palette is given. Example: unit 8 (prefix 5, count 1,
     * palette 0) loads /role/50.thumb with /data/role00.data.
     */
    private Image[] loadImages(final byte prefix, final byte count, final byte unused, final byte palette)
    {
        final Image[] images = new Image[count];
        for (int i = 0; i < images.length; ++i)
        {
            if (palette != -1)
            {
                images[i] = canvas.loadImageWithPaletteDefault(("/role/" + prefix + i + ".thumb"), ("/data/role" + palette + i + ".data"));
            }
            else
            {
                images[i] = canvas.loadImageFromResource(("/role/" + prefix + i + ".thumb"));
            }
        }
        return images;
    }

    /**
     * Paints the battle in draw-queue order, then the HUD on top.
     */
    void updateAll()
    {
        tickActors();
        drawStatusPanel();
    }
    
    /**
     * Two passes over the queue built by stepBattle: every shadow first, then every body, so no
     * shadow is painted over a sprite. Entries with typeId below 13 are cast to BattleSprite and
     * the rest to Projectile. Each pass ends at the first null entry.
     */
    void tickActors()
    {
        for (int pass = 0; pass < 2; ++pass)
        {
            for (int i = 0; i < actorQueue.length && actorQueue[i] != null; ++i)
            {
                if (pass == 0)
                {
                    actorQueue[i].drawShadow();
                }
                else if (pass == 1)
                {
                    if (actorQueue[i].typeId < 13)
                    {
                        ((BattleSprite) actorQueue[i]).paint();
                    }
                    else
                    {
                        ((Projectile) actorQueue[i]).updateFrame();
                    }
                }
            }
        }
    }

    /**
     * Insertion sort into actorQueue by ascending posY; on equal posY the lower order goes first.
     * Example: with queue posY {100, 150}, adding 120 passes 120 >= 100 and 120 < 150, so it goes
     * to index 1 and 150 moves to index 2. An actor that would come after a full queue is not
     * stored.
     */
    void addActor(final Actor actor)
    {
        if (actorQueue[0] == null)
        {
            actorQueue[0] = actor;
        }
        else if (actor.posY < actorQueue[0].posY)
        {
            insertActor(actor, 0);
        }
        else
        {
            for (int i = 0; i < actorQueue.length - 1; ++i)
            {
                if (actor.posY >= actorQueue[i].posY)
                {
                    if (actor.posY == actorQueue[i].posY && actorQueue[i].order > actor.order)
                    {
                        insertActor(actor, i);
                        return;
                    }
                    if (actorQueue[i + 1] == null)
                    {
                        actorQueue[i + 1] = actor;
                        return;
                    }
                    if (actor.posY < actorQueue[i + 1].posY)
                    {
                        insertActor(actor, i + 1);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Puts actor at index and moves the entries from there through the second-to-last slot one
     * place right, carrying each displaced entry in actorSlot and actorTemp. The last slot is not
     * written.
     */
    private void insertActor(final Actor actor, final int index)
    {
        actorSlot = actor;
        actorTemp = actorQueue[index];
        for (int i = index; i < actorQueue.length - 1; ++i)
        {
            actorQueue[i] = actorSlot;
            actorSlot = actorTemp;
            actorTemp = actorQueue[i + 1];
        }
    }

    // 战斗中逻辑循环
    void stepBattle()
    {
        // Per tick: the fightState wake pass, projectile and effect ticks, role 1 AI, then every
        // roster slot, the spawn countdown, drop ticks and finally the rebuilt draw queue.
        sendEnemiesAway();
        updateEffects((byte) 1, 0);
        updateFighters();
        // Runs from the player's slot down to 0. Each empty or inactive enemy slot (0 to 9) tries
        // spawnEnemy, which the cooldown allows only once it has run out. Active enemies first
        // count down recoveryTimer, then run AI once awake, and wake when the player is within 100
        // px horizontally. Slots 10 and up only get update here, because updateFighters drives
        // role 1 AI.
        for (int i = roster.length - 1; i >= 0; --i)
        {
            if (roster[i] == null || roster[i].activeGroup != 1)
            {
                if (i < roster.length - 1 - 3)
                {
                    spawnEnemy();
                }
            }
            else
            {
                if (i < roster.length - 1 - 3)
                {
                    if (roster[i].recoveryTimer > 0)
                    {
                        roster[i].recoveryTimer--;
                    }
                    else if (roster[i].aiState == 1)
                    {
                        ai.update(roster[i]);
                    }
                    else if (Math.abs(player.posX - roster[i].posX) < 100)
                    {
                        roster[i].aiState = 1;
                    }
                }
                roster[i].update();
            }
        }
        if (spawnedCount < totalSpawns)
        {
            // A plain decrement that may go below 0, which spawnEnemy still treats as ready. It
            // stops once every spawn has been placed.
            spawnCooldown = --spawnCooldown == 0 ? (short) 0 : spawnCooldown;
        }
        tickItemDrops();
        // The queue is rebuilt from scratch each tick: drops first, then roster, then effects,
        // with addActor sorting them by posY.
        for (int i = 0; i < actorQueue.length && actorQueue[i] != null; ++i)
        {
            actorQueue[i] = null;
        }
        for (int i = 0; i < itemDrops.length; ++i)
        {
            if (itemDrops[i] != null && itemDrops[i].alive == 1)
            {
                addActor(itemDrops[i]);
            }
        }
        for (int i = 0; i < roster.length; ++i)
        {
            if (roster[i] != null && roster[i].activeGroup == 1)
            {
                addActor(roster[i]);
            }
        }
        for (int i = 0; i < effects.length; ++i)
        {
            if (effects[i] != null && effects[i].alive == 1)
            {
                addActor(effects[i]);
            }
        }
    }

    /**
     * Checks one attack against the roster and returns true if any target took a hit. Attacks from
     * unit id 0, directly or through its projectile, scan every slot; any other attacker checks
     * only the last slot, the player. The attacker's own id and, for a projectile, its owner's
     * slot are skipped, and nothing happens while fightState is above 0.
     */
    boolean applyAttack(final Actor attacker, final byte mode, final short power, final boolean flag, final byte strength)
    {
        if (fightState > 0)
        {
            return false;
        }
        boolean hit = false;
        int start = 0;
        int counted = 0;
        byte ownerIndex = -1;
        Projectile shot = null;
        BattleSprite sprite = null;
        // For a sprite this is its roster slot. A projectile instead uses its kind, both in the
        // skip test and as the hit cache key.
        byte attackerId = attacker.world;
        // typeId values above 13 mark a projectile. Its owner's slot is excluded as a target, in
        // addition to the slot matching attackerId.
        if (attacker.typeId > 13)
        {
            shot = (Projectile) attacker;
            attackerId = shot.kind;
            ownerIndex = shot.owner.world;
            if (shot.owner.typeId != 0)
            {
                start = roster.length - 1;
                counted = start;
            }
        }
        else
        {
            sprite = (BattleSprite) attacker;
            if (sprite.typeId != 0)
            {
                start = roster.length - 1;
                counted = start;
            }
        }
        for (; start < roster.length; ++start)
        {
            // A target must have no running hurtTimer. A unit with a moveModeTable (a role 1 unit)
            // can be hit only once its aiState has left 0.
            if (roster[start] != null && start != attackerId && start != ownerIndex && roster[start].hurtTimer <= 0 && (roster[start].moveModeTable == null || roster[start].aiState != 0))
            {
                ++counted;
                // States 3 and 6 and inactive units are passed over, though they were already
                // counted above.
                if (roster[start].subState != 3 && roster[start].subState != 6 && roster[start].activeGroup == 1)
                {
                    final int[] attackBox = attacker.getPartRect((byte) 0, attacker.facing);
                    final int[] targetBox = roster[start].getPartRect((byte) 1, roster[start].facing);
                    byte[] animKey;
                    // Mode 5 hits every on-screen target without a box test. Otherwise the
                    // target's body box (part 1) must overlap the attacker's hit box (part 0)
                    // within the depth tolerance. A hit wakes a sleeping target at once and clears
                    // its recovery delay.
                    if (mode == 5 && roster[start].isOnScreen() || hitTest(targetBox, attackBox, attacker.hitTolerance))
                    {
                        if (roster[start].aiState == 0)
                        {
                            roster[start].aiState = 1;
                            roster[start].recoveryTimer = 0;
                        }
                        if (sprite != null)
                        {
                            sprite.lastHitTarget = start;
                        }
                        else if (shot != null)
                        {
                            shot.owner.lastHitTarget = start;
                        }
                        animKey = attacker.getStateBytes();
                        // checkAnimCache keeps one hit per attack animation.
                        if (roster[start].checkAnimCache(attackerId, animKey))
                        {
                            if ((roster[start].statusFlags & 2) != 0)
                            {
                                roster[start].statusFlags ^= 2;
                            }
                            // takeHit gets the overlap point from computeOverlap along with the
                            // attacker's x position.
                            roster[start].takeHit(computeOverlap(attackBox, targetBox), mode, attacker.hitCount, power, flag, attacker.posX);
                            roster[start].applyStatus((short) strength);
                            // Hits landed by unit 0 or its projectiles are reported through
                            // canvas.addDamage unless the target's attackResult is 2.
                            if (roster[start].attackResult != 2 && ((sprite != null && sprite.typeId == 0) || (shot != null && shot.owner.typeId == 0)))
                            {
                                canvas.addDamage((byte) 1);
                            }
                            hit = true;
                        }
                    }
                    else if (attackBox[2] != 0 && attackBox[3] != 0)
                    {
                        roster[start].clearCacheEntry(attackerId);
                        if (sprite != null && counted == roster.length - 1)
                        {
                            if (sprite.lastHitTarget == -1)
                            {
                                sprite.lastHitTarget = -1;
                            }
                        }
                    }
                }
            }
        }
        return hit;
    }

    /**
     * Boxes are {x, y, width, height, depth}. Works out the intersection of a and b, then returns
     * its centre x, b's depth minus its centre y, and b's depth. Example: a {10, 20, 30, 40} and b
     * {25, 30, 20, 20, 100} meet from x 25 to 40 and y 30 to 50, giving {32, 60, 100}.
     */
    private int[] computeOverlap(final int[] a, final int[] b)
    {
        overlapBox[0] = ((a[0] >= b[0]) ? a[0] : b[0]);
        overlapBox[1] = ((a[1] >= b[1]) ? a[1] : b[1]);
        overlapBox[2] = ((a[1] + a[3] <= b[1] + b[3]) ? (a[1] + a[3]) : (b[1] + b[3]));
        overlapRight = ((a[0] + a[2] >= b[0] + b[2]) ? (b[0] + b[2]) : (a[0] + a[2]));
        overlapBox[0] += (overlapRight - overlapBox[0]) / 2;
        overlapBox[1] = b[4] - (overlapBox[1] + (overlapBox[2] - overlapBox[1]) / 2);
        overlapBox[2] = b[4];
        return overlapBox;
    }

    /**
     * True when both boxes have area, their centres are within half the summed widths and half the
     * summed heights, and their depths differ by at most tolerance. Example: a {0, 0, 20, 20, 50}
     * and b {15, 5, 10, 10, 54} with tolerance 5 give dx 10 <= 15, dy 0 <= 15 and dz 4 <= 5, so
     * true.
     */
    boolean hitTest(final int[] a, final int[] b, final byte tolerance)
    {
        if (b[2] == 0 || b[3] == 0 || a[2] == 0 || a[3] == 0)
            return false;
        dxDist = Math.abs(b[0] + b[2] / 2 - (a[0] + a[2] / 2));
        dyDist = Math.abs(b[1] + b[3] / 2 - (a[1] + a[3] / 2));
        dzDist = Math.abs(b[4] - a[4]);
        return dxDist <= (b[2] + a[2]) / 2 && dyDist <= (b[3] + a[3]) / 2 && dzDist <= tolerance;
    }

    /**
     * Creates every pool entry up front and marks it dead, so spawn calls can read alive without a
     * null check.
     */
    void initEffectPool()
    {
        for (int i = 0; i < effects.length; ++i)
        {
            effects[i] = new Projectile(canvas);
            effects[i].alive = 0;
        }
    }

    /**
     * Fires a projectile owned by owner from the first dead pool entry, or from a new entry when
     * the pool is full. Its world id is the pool index plus the roster length, e.g. 16 for index
     * 2, so it never equals a roster slot in applyAttack's skip test. The timer is stored on the
     * projectile, and facing is copied from the owner.
     */
    void spawnProjectile(final BattleSprite owner, final byte kind, final int x, final int y, final int z, final byte timer, final byte layer)
    {
        Projectile projectile = null;
        for (int i = 0; i < effects.length; ++i)
        {
            if (effects[i].alive == 0)
            {
                addProjectileSprite(owner, effects[i], i, owner.typeId, kind, owner.images, owner.frameRects, owner.projectileParts, owner.projectileAnims, owner.projectileFrames, layer);
                projectile = effects[i];
                effects[i].world = (byte) (i + roster.length);
                break;
            }
        }
        if (projectile == null)
        {
            final Projectile[] old = effects;
            effects = new Projectile[effects.length + 1];
            for (int i = 0; i < old.length; ++i)
            {
                effects[i] = old[i];
            }
            projectile = effects[effects.length - 1] = addProjectileSprite(owner, null, effects.length - 1, owner.typeId, kind, owner.images, owner.frameRects, owner.projectileParts, owner.projectileAnims, owner.projectileFrames, layer);
            effects[effects.length - 1].world = (byte) (effects.length - 1 + roster.length);
        }
        projectile.setPosition(x, y, z);
        projectile.timer = (short) timer;
        projectile.facing = owner.facing;
        projectile.alive = 1;
    }

    /**
     * Mode 1 ticks every live effect and projectile once. Mode 0 runs updateFrame only for those
     * whose posY equals arg.
     */
    void updateEffects(final byte mode, final int arg)
    {
        for (int i = 0; i < effects.length; ++i)
        {
            if (effects[i] != null && effects[i].alive == 1)
            {
                switch (mode)
                {
                case 0:
                    if (arg == effects[i].posY)
                    {
                        effects[i].updateFrame();
                    }
                    break;

                case 1:
                    effects[i].tick();
                    break;
                }
            }
        }
    }

    /**
     * Reads effect data from /data/efa.thumb at two offsets in starts and widens the first block
     * from bytes to shorts, matching the short frame arrays initFromSprite takes. One image,
     * /effect/<row>.thumb, is loaded per non-empty effectTable row. Images 5 to 8 become hudIcons
     * and 9 the digit sheet.
     */
    void loadEffectAssets()
    {
        final int[] starts = {1, 50, 115, 180, 229, 278, 327, 344, 366, 388, 405, 422, 439};
        final byte[][][][] rawFrames = canvas.readByte4D("/data/efa.thumb", starts[0], 6);
        effectFrames = new short[rawFrames.length][][][];
        for (int i = 0; i < rawFrames.length; ++i)
        {
            effectFrames[i] = new short[rawFrames[i].length][][];
            for (int j = 0; j < rawFrames[i].length; ++j)
            {
                effectFrames[i][j] = new short[rawFrames[i][j].length][];
                for (int k = 0; k < rawFrames[i][j].length; ++k)
                {
                    effectFrames[i][j][k] = new short[rawFrames[i][j][k].length];
                    for (int m = 0; m < rawFrames[i][j][k].length; ++m)
                    {
                        effectFrames[i][j][k][m] = (short) rawFrames[i][j][k][m];
                    }
                }
            }
        }
        effectData = canvas.readByte4D("/data/efa.thumb", starts[6], 6);
        effectImages = new Image[effectTable.length][];
        for (int i = 0; i < effectTable.length; ++i)
        {
            if (effectTable[i].length > 0)
            {
                effectImages[i] = new Image[1];
                effectImages[i][0] = canvas.loadImage("/effect/" + i + ".thumb");
            }
        }
        hudIcons = new Image[4];
        for (int i = 0; i < hudIcons.length; ++i)
        {
            hudIcons[i] = canvas.loadImage("/effect/" + (i + 5) + ".thumb");
        }
        digitImage = canvas.loadImage("/effect/9.thumb");
    }

    /**
     * Starts a visual effect from the first dead pool entry, growing the pool when none is free.
     * mode selects the frame data; mode 5 draws with image set 0 and effectTable row 0 but keeps
     * its own frames. kind is stored in the entry's timer, while the timer argument goes to
     * initFromSprite.
     */
    void spawnEffect(final byte mode, final int x, final int y, final int z, final byte kind, final byte facing, final byte timer)
    {
        byte index = mode;
        if (index == 5)
        {
            index = 0;
        }
        for (byte s = 0; s < effects.length; ++s)
        {
            if (effects[s].alive == 0)
            {
                effects[s].initFromSprite(effectImages[index], s, mode, (byte) 13, effectTable[index], effectFrames[mode], effectData[mode], (byte[][][]) null, (byte[][][]) null, (byte) 10, (byte) 10, timer);
                effects[s].setPosition(x, y, z);
                effects[s].facing = facing;
                effects[s].timer = (short) kind;
                effects[s].alive = 1;
                return;
            }
        }
        final Projectile[] old = effects;
        effects = new Projectile[effects.length + 1];
        for (int i = 0; i < old.length; ++i)
        {
            effects[i] = old[i];
        }
        effects[effects.length - 1] = new Projectile(canvas);
        effects[effects.length - 1].initFromSprite(effectImages[index], (byte) (effects.length - 1), mode, (byte) 13, effectTable[index], effectFrames[mode], effectData[mode], (byte[][][]) null, (byte[][][]) null, (byte) 10, (byte) 10, timer);
        effects[effects.length - 1].setPosition(x, y, z);
        effects[effects.length - 1].facing = facing;
        effects[effects.length - 1].timer = (short) kind;
        effects[effects.length - 1].alive = 1;
    }

    private void tickItemDrops()
    {
        for (int i = 0; i < itemDrops.length; ++i)
        {
            if (itemDrops[i] != null && itemDrops[i].alive == 1)
            {
                itemDrops[i].tick();
            }
        }
    }

    /**
     * Rolls one number from 0 to 99 against dropTable[tier][kind], read as {item id, cumulative
     * threshold} pairs; the first pair whose threshold plus rollBonus exceeds the roll wins. Hard
     * mode always uses tier 2. Example: for row {1, 10, 18, 20, 20, 30}, a roll of 15 fails 10 and
     * drops 18, and a roll of 30 or more drops nothing and returns false. Row 0 is empty, so unit
     * 0 never drops.
     */
    boolean spawnDrop(final byte kind, final int x, final int z, final byte side, final byte tier)
    {
        randRoll = (byte) canvas.world.randomIndex(100);
        byte dropId = -127;
        final byte[][] table = dropTable[canvas.world.hardMode ? 2 : tier];
        for (int i = 0; i < table[kind].length; i += 2)
        {
            rollBonus = 0;
            // When the task list starts with 0, its odd entries are item ids, and a matching item
            // gets 30 extra points. Example: if item 20 is wanted, its threshold becomes 60, so a
            // roll of 45 drops 20.
            if (canvas.world.taskTargets != null && canvas.world.taskTargets[0] == 0)
            {
                for (int j = 1; j < canvas.world.taskTargets.length; j += 2)
                {
                    if (canvas.world.taskTargets[j] == table[kind][i])
                    {
                        rollBonus = 30;
                        break;
                    }
                }
            }
            if (randRoll < table[kind][i + 1] + rollBonus)
            {
                dropId = table[kind][i];
                break;
            }
        }
        if (dropId == -127)
        {
            return false;
        }
        // side picks a cell of a 3 by 3 grid around (x, z). side % 3 moves x by -30, 0 or +30, and
        // side / 3 moves z by -16, 0 or +16, so side 4 is the centre and side 0 gives (-30, -16).
        final int dropX = x + (side % 3 - 1) * 30;
        final int dropZ = z + (side / 3 - 1) * 16;
        // Slot order: a null entry gets a new Projectile, a dead one is reinitialised in place,
        // and only when neither exists is the array grown by one.
        for (byte s = 0; s < itemDrops.length; ++s)
        {
            if (itemDrops[s] == null)
            {
                itemDrops[s] = new Projectile(canvas);
                itemDrops[s].initFromSprite(canvas.world.images, s, dropId, (byte) 15, canvas.world.monsterStats, canvas.world.animTable, canvas.world.spriteFrames, (byte[][][]) null, (byte[][][]) null, (byte) 10, (byte) 10, (byte) 0);
                itemDrops[s].alive = 1;
                itemDrops[s].setPosition(dropX, 10, dropZ);
                return true;
            }
            if (itemDrops[s].alive == 0)
            {
                itemDrops[s].initFromSprite(canvas.world.images, s, dropId, (byte) 15, canvas.world.monsterStats, canvas.world.animTable, canvas.world.spriteFrames, (byte[][][]) null, (byte[][][]) null, (byte) 10, (byte) 10, (byte) 0);
                itemDrops[s].setPosition(dropX, 10, dropZ);
                itemDrops[s].setFrame(itemDrops[s].spriteIndex);
                return true;
            }
        }
        final Projectile[] grown = new Projectile[itemDrops.length + 1];
        for (int i = 0; i < itemDrops.length; ++i)
        {
            grown[i] = itemDrops[i];
        }
        grown[grown.length - 1] = new Projectile(canvas);
        grown[grown.length - 1].initFromSprite(canvas.world.images, (byte) (grown.length - 1), dropId, (byte) 15, canvas.world.monsterStats, canvas.world.animTable, canvas.world.spriteFrames, (byte[][][]) null, (byte[][][]) null, (byte) 10,
                (byte) 10, (byte) 0);
        grown[grown.length - 1].setPosition(dropX, 10, dropZ);
        grown[grown.length - 1].alive = 1;
        itemDrops = grown;
        return true;
    }

    /**
     * Picks up the first active drop within 25 px horizontally and 10 in depth of the player. It
     * returns the drop id, -126 when addItem cannot take it (addResult not 0, the bag is full), or
     * -127 when nothing is in reach. Id 74 is the valued item from spawnItemDrop, and its value is
     * carried in goldValue.
     */
    byte pickUpNearbyItem()
    {
        for (int i = 0; i < itemDrops.length; ++i)
        {
            if (itemDrops[i] != null && itemDrops[i].alive == 1 && Math.abs(itemDrops[i].posX - player.posX) < 25 && Math.abs(itemDrops[i].posY - player.posY) < 10)
            {
                // world is read here as the drop's item id.
                if (itemDrops[i].world == 74)
                {
                    itemDrops[i].alive = 0;
                    lastGoldPickup = itemDrops[i].goldValue;
                    canvas.world.addGold(lastGoldPickup);
                    return itemDrops[i].world;
                }
                // A normal item leaves the ground only when the bag accepts it, and then counts
                // toward task progress. Otherwise it stays where it is and -126 is returned.
                canvas.world.addItem((byte) 0, itemDrops[i].world, (short) 1, false);
                if (canvas.world.addResult == 0)
                {
                    itemDrops[i].alive = 0;
                    canvas.world.recordTaskProgress((byte) 0, new byte[]
                    {
                            itemDrops[i].world, (byte) 1
                    });
                    return itemDrops[i].world;
                }
                return -126;
            }
        }
        return -127;
    }

    /**
     * Applies only the first effect found, in this order: 0x10, 0x20 and 0x40 restore 30%, 50% or
     * all of max health; 0x80, 0x100 and 0x200 do the same for stamina; 0x400 and 0x800 raise the
     * health or stamina maximum by 50; then 0x2 and 0x1 add 250 or 100 health, and 0x8 and 0x4 add
     * 250 or 100 stamina. Example: 0x10 with max health 420 adds 126.
     */
    boolean applyItemFlags(final short flags)
    {
        boolean keep = true;
        if ((flags & 0x10) != 0)
        {
            final int gain = player.hpValues[0] * 30 / 100;
            player.adjustHp(gain);
            player.addPopup("体力" + "+" + gain, (byte) 5, (byte) 0);
        }
        else if ((flags & 0x20) != 0)
        {
            final int gain = player.hpValues[0] * 50 / 100;
            player.adjustHp(gain);
            player.addPopup("体力" + "+" + gain, (byte) 5, (byte) 0);
        }
        else if ((flags & 0x40) != 0)
        {
            final int gain = player.hpValues[0];
            player.adjustHp(gain);
            player.addPopup("体力" + "+" + gain, (byte) 5, (byte) 0);
        }
        else if ((flags & 0x80) != 0)
        {
            final int gain = player.staminaValues[0] * 30 / 100;
            changeStamina(gain);
            player.addPopup("内力" + "+" + gain, (byte) 5, (byte) 0);
        }
        else if ((flags & 0x100) != 0)
        {
            final int gain = player.staminaValues[0] * 50 / 100;
            changeStamina(gain);
            player.addPopup("内力" + "+" + gain, (byte) 5, (byte) 0);
        }
        else if ((flags & 0x200) != 0)
        {
            final short gain = player.staminaValues[0];
            changeStamina(gain);
            player.addPopup("内力" + "+" + gain, (byte) 5, (byte) 0);
        }
        else if ((flags & 0x400) != 0)
        {
            if (player.hpValues[1] == 1000)
            {
                keep = false;
            }
            else
            {
                addOuterPower(50);
            }
        }
        else if ((flags & 0x800) != 0)
        {
            if (player.staminaValues[1] == 1000)
            {
                keep = false;
            }
            else
            {
                addInnerPower(50);
            }
        }
        else if ((flags & 0x2) != 0)
        {
            final int gain = 250;
            player.adjustHp(gain);
            player.addPopup("体力" + "+" + gain, (byte) 5, (byte) 0);
        }
        else if ((flags & 0x1) != 0)
        {
            final int gain = 100;
            player.adjustHp(gain);
            player.addPopup("体力" + "+" + gain, (byte) 5, (byte) 0);
        }
        else if ((flags & 0x8) != 0)
        {
            final int gain = 250;
            changeStamina(gain);
            player.addPopup("内力" + "+" + gain, (byte) 5, (byte) 0);
        }
        else if ((flags & 0x4) != 0)
        {
            final int gain = 100;
            changeStamina(gain);
            player.addPopup("内力" + "+" + gain, (byte) 5, (byte) 0);
        }
        return keep;
    }

    /**
     * Clamps the result to 0 through staminaValues[0], so any excess is lost and a negative delta
     * never takes stamina below 0.
     */
    void changeStamina(final int delta)
    {
        player.staminaCurrent[0] += delta;
        player.staminaCurrent[0] = ((player.staminaCurrent[0] < 0) ? 0 : player.staminaCurrent[0]);
        player.staminaCurrent[0] = ((player.staminaCurrent[0] > player.staminaValues[0]) ? player.staminaValues[0] : player.staminaCurrent[0]);
    }

    /**
     * Raises both stamina values by amount, capped so staminaValues[1] never passes 1000, and adds
     * the same amount to current stamina. Example: with [1] at 980, an amount of 50 becomes 20.
     */
    void addInnerPower(int amount)
    {
        if (player.staminaValues[1] + amount > 1000)
        {
            amount = 1000 - player.staminaValues[1];
        }
        player.staminaValues[0] += amount;
        player.staminaValues[1] += amount;
        changeStamina(amount);
    }

    /**
     * Same as addInnerPower for health. Example: with hpValues[1] at 980, an amount of 50 becomes
     * 20.
     */
    void addOuterPower(int amount)
    {
        if (player.hpValues[1] + amount > 1000)
        {
            amount = 1000 - player.hpValues[1];
        }
        player.hpValues[0] += amount;
        player.hpValues[1] += amount;
        player.adjustHp(amount);
    }

    /**
     * Places one random role 0 unit in the first free enemy slot (0 to 9, null or inactive) when
     * spawns remain and the cooldown has run out. If every slot is busy nothing changes, so the
     * next call tries again.
     */
    private void spawnEnemy()
    {
        if (spawnedCount == totalSpawns)
            return;
        if (spawnCooldown < 1)
        {
            for (int i = 0; i < roster.length - 1 - 3; ++i)
            {
                if (roster[i] != null && roster[i].activeGroup != 0)
                    continue;
                
                rollSpawnPosition();
                roster[i] = selectSpawnUnit(roster[i], (byte) i, 0);
                roster[i].setState((byte) 0, (byte) 0, (byte) 0);
                // Spawned enemies always use unitStats and tier 0. A null moveModeTable leaves
                // them open to hits even while asleep.
                roster[i].resetStats(unitStats[roster[i].typeId]);
                roster[i].activeGroup = 1;
                roster[i].onStatusEvent(1);
                roster[i].dropTier = 0;
                roster[i].moveModeTable = null;
                if (!autoFight)
                {
                    roster[i].aiState = 0;
                }
                else
                {
                    roster[i].aiState = 1;
                }
                roster[i].setHeading((canvas.world.randomIndex(2) == 0) ? (byte) -1 : 1);
                
                // spawnPosX supplies the horizontal position and spawnDepth is subtracted from laneDepth
                // to give the depth.
                roster[i].setPosition(spawnPosX,0,GameConfig.mapHeight-spawnDepth);
                roster[i].walkSpeed = unitDefs[roster[i].typeId][8];
                roster[i].jumpInit = unitDefs[roster[i].typeId][9];
                roster[i].showShadow = hasBuff(roster[i].typeId, roster[i].dropTier);
                //出场后等待一段时间再行动
                roster[i].recoveryTimer = 50;
                roster[i].mode = 0;
                spawnCooldown = 300;
                if (autoFight)
                {
                    spawnCooldown = 50;
                }
                spawnedCount++;
                break;
            }
        }
    }

    /**
     * Draws random stage rows until one has the requested role, so such a row must exist;
     * spawnEnemy calls this only while spawns remain, which means a role 0 row is present. A
     * sprite already of the chosen unit id is returned unchanged, without init.
     */
    private BattleSprite selectSpawnUnit(BattleSprite sprite, final byte slot, final int role)
    {
    	int pick = 0;
        while (true)
        {
            pick = canvas.world.randomIndex(stageUnits.length);
            if (stageUnits[pick][2] == role)
                break;
        }
        if (sprite == null)
            sprite = new BattleSprite(canvas);
        else if (sprite.typeId == unitIds[pick])
            return sprite;
        sprite.init(unitImages[pick], slot, unitIds[pick], unitShapeA[pick], unitShapeB[pick], unitMaskA[pick], unitMaskB[pick], unitMaskC[pick], unitDefs[unitIds[pick]][6], unitDefs[unitIds[pick]][7]);
        if (unitDefs[unitIds[pick]][4] != -1)
        {
            sprite.setMapData(unitPoseA[pick], unitPoseB[pick], unitDepthData[pick], unitFinalData[pick]);
        }
        return sprite;
    }

    /**
     * Same set-up as selectSpawnUnit but for the given stage row, with no random choice.
     */
    private BattleSprite prepareUnit(BattleSprite sprite, final byte slot, final int index)
    {
        if (sprite == null)
        {
            sprite = new BattleSprite(canvas);
        }
        else if (sprite.typeId == unitIds[index])
        {
            return sprite;
        }
        sprite.init(unitImages[index], slot, unitIds[index], unitShapeA[index], unitShapeB[index], unitMaskA[index], unitMaskB[index], unitMaskC[index], unitDefs[unitIds[index]][6], unitDefs[unitIds[index]][7]);
        if (unitDefs[unitIds[index]][4] != -1)
        {
            sprite.setMapData(unitPoseA[index], unitPoseB[index], unitDepthData[index], unitFinalData[index]);
        }
        return sprite;
    }

    //刷新怪物生成坐标
    private void rollSpawnPosition()
    {
        spawnPosX = (short) canvas.world.randomIndex(GameConfig.spawnRangeX);
        spawnDepth = (short) canvas.world.randomIndex(GameConfig.spawnDepthRange);
    }
    
    /**
     * Loads four panel images (/UI/xk0 to xk3), eight status icons (/UI/z0 to z7) and the cursor.
     * panelWidth is cast to byte, which holds widths up to 127.
     */
    private void loadHudImages()
    {
        panelImages = new Image[4];
        for (int i = 0; i < panelImages.length; ++i)
        {
            panelImages[i] = canvas.loadImage("/UI/xk" + i + ".thumb");
        }
        panelWidth = (byte) panelImages[1].getWidth();
        statusImages = new Image[8];
        for (int i = 0; i < statusImages.length; ++i)
        {
            statusImages[i] = canvas.loadImage("/UI/z" + i + ".thumb");
        }
        cursorImage = canvas.loadImage("/UI/key.thumb");
    }

    /**
     * The status icons sit 32 px below the top of the HUD, under the two bars.
     */
    void drawStatusPanel()
    {
        drawHud();
        drawEffectIcons(GameConfig.viewX + 2 + panelOffset + 1, GameConfig.viewY + 2 + 32, (byte) 8, false);
    }

    private void drawHud()
    {
        canvas.drawImageAt(canvas.world.background, GameConfig.viewX + 2, GameConfig.viewY + 2, 20, 0);
        // Bar width is 120 px times the whole percentage. For example, 45 of 200 health is 22%,
        // drawn 26 px wide. A maximum of zero would divide by zero.
        drawBar(GameConfig.viewX + 2 + panelOffset + 1, GameConfig.viewY + 2, 0, 120 * (player.hpCurrent[0] * 100 / player.hpValues[0]) / 100, player.hpCurrent[0], player.hpValues[0]);
        drawBar(GameConfig.viewX + 2 + panelOffset + 1, GameConfig.viewY + 2 + 16, 1, 120 * (player.staminaCurrent[0] * 100 / player.staminaValues[0]) / 100, player.staminaCurrent[0], player.staminaValues[0]);
    }

    /**
     * Draws one icon per set statusFlags bit, 19 px apart, and after max icons continues on a
     * second row 20 px lower. An effect with 20 or fewer ticks left shows only on even timer
     * values unless all is set. shown also counts hidden icons, so nothing shifts while one
     * blinks. Example: with max 8, the ninth icon lands at (x, y + 20).
     */
    void drawEffectIcons(final int x, final int y, final byte max, final boolean all)
    {
        int shown = 0;
        for (int i = 0; i < player.effectTimers.length; ++i)
        {
            if ((player.statusFlags & 1 << i) != 0)
            {
                if (player.effectTimers[i] > 20 || player.effectTimers[i] % 2 == 0 || all)
                {
                    if (shown + 1 > max)
                    {
                        canvas.drawImageAt(statusImages[i], x + (shown - max) * 19, y + 20, 20, 0);
                    }
                    else
                    {
                        canvas.drawImageAt(statusImages[i], x + shown * 19, y, 20, 0);
                    }
                }
                ++shown;
            }
        }
    }

    /**
     * Draws the empty frame, then clips to width and draws the fill twice side by side so widths
     * beyond one image are still covered. It then restores the 240 by 320 view clip, overlays
     * panelImages[0] and writes value/max at x + 122.
     */
    private void drawBar(final int x, final int y, final int kind, final int width, final int value, final int max)
    {
        canvas.drawImageAt(panelImages[3], x, y, 20, 0);
        canvas.graphics.setClip(x, y + 3, width, 10);
        canvas.drawImageAt(panelImages[1 + kind], x, y + 3, 20, 0);
        canvas.drawImageAt(panelImages[1 + kind], x + panelImages[1 + kind].getWidth(), y + 3, 20, 0);
        canvas.graphics.setClip(GameConfig.viewX, GameConfig.viewY, 240, 320);
        canvas.drawImageAt(panelImages[0], x, y, 20, 0);
        canvas.drawTextOutlined(value + "/" + max, x + 120 + 2, y, 20, 16775648, 13657856);
    }

    /**
     * Reads the table for this id from its start offset in /data/romo.thumb.
     */
    private short[][] loadRoleOffsets(final byte id)
    {
        return canvas.readShort2D("/data/romo.thumb", roleOffsets[id]);
    }

    /**
     * Returns the built-in rows for pose set id, or null for -1, the value unitDefs uses for units
     * without a pose set.
     */
    short[][] loadRectData(final byte id)
    {
        if (id == -1)
        {
            return (short[][]) null;
        }
        final short[][][] data = {{{8}}, {{36}}, {{67}}, {{6, 7, 8}}, {{1}}, {{11}, {9, 10}}};
        return data[id];
    }

    /**
     * Start offsets into /data/rof.thumb, chosen by unitDefs column 3.
     */
    short[][][] loadRoleFrames(final byte id)
    {
        final short[] starts = {2, 4504, 5984, 8154, 15060, 16354, 17722, 19626, 21658, 25222, 29510, 31836, 32114};
        return canvas.readShort3D("/data/rof.thumb", starts[id]);
    }

    /**
     * Built-in frame layouts per pose set, indexed like loadRectData.
     */
    short[][][][] loadPoseFrames(final byte id)
    {
        final short[][][][][] data = {{{{{-67, -36, -42, 0}, {-67, -36, -42, 0}, {8, 0, -66, -68}}}}, {{{{-27, -2, 0, 3}, {-27, -2, 0, 3}, {36, 0, -27, -2}}}}, {{{{-33, -5, 12, 5}, {-33, -5, 12, 5}, {67, 0, -33, -5}}}}, {{{
                {-75, -53, -40, 1}, {0, 0, 0, 0}, {6, 2, -74, -11}, {7, 0, -75, -44}, {8, 0, -73, -80}}}}, {{{{-22, -52, 22, -7}, {-22, -52, 22, -7}, {1, 0, -22, -53}, {1, 2, 0, -53}, {1, 1, -22, -30}, {1, 3, 0, -30}}}},
                {{{{-6, -10, 5, 0}, {-6, -10, 5, 0}, {11, 0, -6, -10}}}, {{{-21, -22, 22, 22}, {0, 0, 0, 0}, {9, 0, -22, -23}, {9, 2, 0, -23}, {9, 1, -22, 0}, {9, 3, 0, 0}}, {{0, 0, 0, 0}, {0, 0, 0, 0}, {10, 0, -42, -35},
                        {10, 2, 0, -35}, {10, 3, 0, 0}, {10, 1, -42, 0}}}}};
        return data[id];
    }

    /**
     * Start offsets into /data/roac.thumb by unitDefs column 3; only the first block read is
     * returned.
     */
    byte[][][] loadRoleData(final byte id)
    {
        final short[] starts = {1, 445, 548, 689, 881, 990, 1093, 1202, 1343, 1517, 1714, 1912, 2037, 2224};
        return canvas.readByte4D("/data/roac.thumb", starts[id], 1)[0];
    }

    /**
     * Built-in per pose set data, indexed like loadRectData.
     */
    byte[][][][] loadPoseData(final byte id)
    {
        final byte[][][][][] data = {{{{{0, 0, 0, 0}, {0, 0, 0, 0}}}}, {{{{0, 0, 0, 0}}}}, {{{{0, 0, 0, 0}}}}, {{{{0, 0, 0, 0}, {0, 0, 0, 0}}}}, {{{{0, 0, 0, 2}}}}, {{{{0, 0, 0, 0}}}, {{{0, 0, 0, 1}, {1, 0, 0, 2}}}}};
        return data[id];
    }

    /**
     * Start offsets into /data/rats.thumb by unitDefs column 3; only the first block read is
     * returned.
     */
    byte[][][] loadStatData(final byte id)
    {
        final short[] starts = {1, 402, 419, 486, 569, 604, 621, 656, 722, 820, 909, 1003, 1050, 1114};
        return canvas.readByte4D("/data/rats.thumb", starts[id], 1)[0];
    }

    /**
     * Built-in per pose set rows, passed as the last argument of setMapData.
     */
    byte[][][][] loadDepthData(final byte id)
    {
        final byte[][][][][] data =
                {
                        {{{{1, 0, 18, 0, 0, 0, 0, 0, 2, 1, 0, 0, 8, 12}}, {{1, 0, 18, 0, -2, 0, 0, 0, 2, 1, 0, 1, 8, 12}}, {{1, 0, 18, 0, 2, 0, 0, 0, 2, 1, 0, 1, 8, 12}}, {{1, 0, 18, 0, 0, 0, 0, 0, 2, 10, 0, 0, 8, 12}},
                                {{1, 0, 18, 0, -4, 0, 0, 0, 2, 10, 0, 1, 8, 12}}, {{1, 0, 18, 0, 4, 0, 0, 0, 2, 10, 0, 1, 8, 12}}}},
                        {{{{-1, 0, 20, 0, 0, 0, 0, 0, 0, 1, 0, 2, 8, 10, 2, 10}}}},
                        {{{{-1, 0, 20, 0, 0, 0, 0, 0, 0, 1, 0, 2, 8, 10, 4, 5}}}}, 
                        {{{{1, 0, 20, 0, 0, 0, 0, 0, 2, 1, 0, 1, 8, 12}}}},
                        {{{{-1, 0, 10, 0, 0, 0, 0, 0, 2, 1, 0, 2, 8, 3, 8, 100}}}}, 
                        {{{{2, 0, 10, 10, 0, 0, -10, 0, 0, 1, 0, 2, 8, 12, 1, 100}}}, {{{-1, 0, 10, 0, 0, 0, 0, 0, 0, 1, 0, 2, 8, 3, 1, 100}}, {{-1, 0, 1, 0, 0, 0, 0, 0, 2, 1, 0, 2, 8, 8, 1, 100}}}}};
        return data[id];
    }

    /**
     * Built-in per unit data chosen by unitDefs column 3. Ids without data get a zero-length array
     * rather than null.
     */
    byte[][][] loadAnimData(final byte id)
    {
        final byte[][][][] data = {{{{14, 0, 0, 2, 0, 0, 0, -3}}, {{13, 2, 0, 1, 24, 0, 0, -2, -1}}, {{14, 0, 1, 2, 0, 0, 0, -3}, {14, 0, 2, 2, 0, 0, 0, -3}}, 
        	{{14, 0, 3, 2, 0, 0, 0, -3}, {14, 0, 4, 2, 0, 0, 0, -3}, {14, 0, 5, 2, 0, 0, 0, -3}}, {{13, 2, 0, 1, -20, 0, 5, 8, -1}}, 
        	{{13, 2, 0, 1, -20, 0, 15, -2, -1}}}, new byte[0][][],
        	{{{13, 2, 0, 1, -10, 0, 0, -2, -1}}}, new byte[0][][],
        	{{{14, 0, 0, 1, 0, 29, 0, -1}}}, new byte[0][][],
        	{{{14, 0, 0, 3, 0, 28, 0, -1}}}, new byte[0][][], new byte[0][][],
        	{{{14, 0, 0, 3, 0, 0, 0, -3}}, {{13, 2, 0, 1, 24, 0, 0, -2, -1}}, {{13, 2, 0, 1, -10, 0, 0, -2, -1}}}, 
        	{{{14, 0, 0, 4, 50, 0, 0, -2}}, {{13, 2, 0, 0, -24, 0, 0, -2, -1}}}, 
        	{{{13, 2, 0, 1, -14, 0, 0, -2, -1}, {13, 2, 0, 7, -14, 0, 0, -2, -1}, {13, 2, 0, 9, -14, 0, 0, -2, -1}, {13, 2, 0, 11, -14, 0, 0, -2, -1}, {13, 2, 0, 17, -14, 0, 0, -2, -1}}},
                {{{14, 0, 0, 2, 45, 45, 0, -1}}, {{14, 1, 0, 4, 45, 45, 0, -2}}, 
                	{{16, 1, 1, 0, 0, 2, 0, -2}}}};
        return data[id];
    }

    /**
     * True when current stamina covers moveCosts[index]; nothing is spent here.
     */
    boolean canAffordMove(final int index)
    {
        return player.staminaCurrent[0] >= moveCosts[index];
    }

    /**
     * Takes moveCosts[index] from current stamina only when enough is available.
     */
    boolean trySpend(final int index)
    {
        if (player.staminaCurrent[0] < moveCosts[index])
        {
            return false;
        }
        // Example: with 40 stamina, move index 4 (cost 35) leaves 5.
        player.staminaCurrent[0] -= moveCosts[index];
        return true;
    }

    /**
     * Key bit 128 uses the health quick slot and 512 the stamina quick slot, checked in that order
     * so one call handles at most one. An empty slot (-127) leads to choosing a carried item when
     * one exists, or to mode (2, 18) with a message to buy some when none does.
     */
    void useItem()
    {
        if (KeyState.wasPressed(128))
        {
            canvas.world.quickKeySlot = 0;
            if (player.quickItems[0] == -127)
            {
                if (canvas.world.hasHpItems())
                {
                    canvas.world.warnNoEquip();
                    canvas.world.enteredFrom = 1;
                    canvas.world.selectFirstHpItem();
                }
                else
                {
                    canvas.world.setMode((byte) 2, (byte) 18);
                    canvas.world.enteredFrom = 1;
                    canvas.world.showDialog("背包中没有任何回复体力道具，赶快在紧急商店购买一些吧！", -1, 100, 30, 120);
                }
            }
            else
            {
                canvas.world.useConsumable(GameConfig.itemRow(player.quickItems[0]), canvas.world.findItemSlot(player.quickItems[0], (byte) 0));
            }
        }
        else if (KeyState.wasPressed(512))
        {
            canvas.world.quickKeySlot = 1;
            if (player.quickItems[1] == -127)
            {
                if (canvas.world.hasMpItems())
                {
                    canvas.world.warnNoEquip();
                    canvas.world.enteredFrom = 1;
                    canvas.world.selectFirstMpItem();
                }
                else
                {
                    canvas.world.setMode((byte) 2, (byte) 18);
                    canvas.world.enteredFrom = 1;
                    canvas.world.showDialog("背包中没有任何回复内力道具，赶快购买一些吧！", -1, 100, 30, 120);
                }
            }
            else
            {
                canvas.world.useConsumable(GameConfig.itemRow(player.quickItems[1]), canvas.world.findItemSlot(player.quickItems[1], (byte) 0));
            }
        }
    }

    /**
     * Empties any quick slot holding id, using -127, the empty marker useItem checks.
     */
    void clearSkillSlot(final byte id)
    {
        if (player.quickItems[0] == id)
        {
            player.quickItems[0] = -127;
        }
        if (player.quickItems[1] == id)
        {
            player.quickItems[1] = -127;
        }
    }

    /**
     * Reads {status, chance} pairs from index 14 on and rolls 0 to 99 separately for each pair.
     * The first success returns its status, otherwise -127. Example: a 16-entry row ending in {2,
     * 10} returns 2 about one time in ten.
     */
    public byte rollStatus(final byte[] table)
    {
        for (int i = 14; i < table.length; i += 2)
        {
            if (canvas.world.randomIndex(100) < table[i + 1])
            {
                return table[i];
            }
        }
        return -127;
    }

    /**
     * Restores full health and stamina, clears all status flags and the [2] entries of defense and
     * speed, marks the player active and returns it to state 0.
     */
    public void resetPlayer()
    {
        player.statusFlags = 0;
        player.defenseCurrent[2] = 0;
        player.speedCurrent[2] = 0;
        player.activeGroup = 1;
        player.hpCurrent[0] = player.hpValues[0];
        player.staminaCurrent[0] = player.staminaValues[0];
        player.setState((byte) 0, (byte) 0, (byte) 0);
    }

    /**
     * Mode 1 first picks a random variant for the unit's role, counting variants in the group
     * given by activeGroup. Other modes reuse the stored dialogIndex, so one unit's lines stay
     * matched. The lines themselves come from texts[mode][roleId][dialogIndex].
     */
    public void showDialog(final BattleSprite sprite, final byte mode)
    {
    	String[][][][] texts = dialogTexts();
        if (mode == 1)
        {
            sprite.dialogIndex = (byte) canvas.world.randomIndex(texts[sprite.activeGroup][sprite.roleId].length);
        }
        canvas.world.showDialogLines(texts[mode][sprite.roleId][sprite.dialogIndex], -1, 2, 30, 22);
    }

    /**
     * Draws value right-aligned, with the ones digit at x 195 and up to three more digits 23 px
     * apart to its left. It then draws suffix tile 10 when index is over 14, else 11. Values of
     * 10000 or more show only their last digit. Example: 347 draws 3 at 149, 4 at 172 and 7 at
     * 195.
     */
    public void drawNumber(short value, final byte index)
    {
        if (value >= 10)
        {
            if (value < 100)
            {
                drawDigitTile(value / 10, 172, 50, 24);
            }
            else if (value < 1000)
            {
                drawDigitTile(value / 100, 149, 50, 24);
                drawDigitTile(value % 100 / 10, 172, 50, 24);
            }
            else if (value < 10000)
            {
                drawDigitTile(value / 1000, 126, 50, 24);
                drawDigitTile(value % 1000 / 100, 149, 50, 24);
                drawDigitTile(value % 1000 % 100 / 10, 172, 50, 24);
            }
        }
        drawDigitTile(value % 10, 195, 50, 24);
        drawDigitTile(10 + ((index > 14) ? 0 : 1), 214, 60, 3);
    }

    void drawDigitTile(final int index, final int x, final int y, final int anchor)
    {
        canvas.drawRegion(digitImage, digitRects[index][1], digitRects[index][2], digitRects[index][3], digitRects[index][4], (byte) 0, x, y, anchor);
    }

    /**
     * Maps unit ids 8, 9, 10 and 12 to rows 0 to 3; ids 0 to 3 index the table directly. Every
     * role 1 row in loadStage uses one of the four mapped ids.
     */
    private byte[] getRoleSlots(byte role)
    {
        switch (role)
        {
        case 8:
            role = 0;
            break;
        case 9:
            role = 1;
            break;
        case 10:
            role = 2;
            break;
        case 12:
            role = 3;
            break;
        }
        byte[][] table = new byte[][]
        {
                {
                        1, 0, 0
                }, new byte[]
                {
                        1, 1, 1
                }, new byte[]
                {
                        1, 1, 1
                }, new byte[]
                {
                        1, 1, 1
                }
        };
        return table[role];
    }
    
    /**
     * Drops the stage's shared assets and every non-player sprite, drop and queued actor. With the
     * asset arrays null, the next prepareStage loads everything again instead of reusing it. The
     * effect pool is left as it is.
     */
    void clearStage()
    {
        unitImages = (Image[][]) null;
        unitShapeB = (short[][][][]) null;
        unitMaskA = (byte[][][][]) null;
        unitMaskB = (byte[][][][]) null;
        unitMaskC = (byte[][][][]) null;
        unitPoseA = (short[][][]) null;
        unitPoseB = (short[][][][][]) null;
        unitDepthData = (byte[][][][][]) null;
        unitFinalData = (byte[][][][][]) null;
        for (int i = 0; i < roster.length - 1; ++i)
        {
            roster[i] = null;
        }
        for (int i = 0; i < allies.length; ++i)
        {
            allies[i] = null;
        }
        for (int i = 0; i < itemDrops.length; ++i)
        {
            itemDrops[i] = null;
        }
        for (int i = 0; i < actorQueue.length; ++i)
        {
            actorQueue[i] = null;
        }
    }

    /**
     * While a fight state is active and the game is not paused, each idle on-screen enemy is woken
     * once. behaviorState 12 marks it as done. It turns toward the screen half it is not on.
     */
    void sendEnemiesAway()
    {
        if (fightState < 1 || GameConfig.paused)
            return;
        for (int i = 0; i < roster.length - 1; ++i)
        {
            if (roster[i] == null)
                continue;
            if (roster[i].activeGroup == 1)
            {
                if (roster[i].behaviorState != 12)
                {
                    if (roster[i].isOnScreen())
                    {
                        // Units still waiting out their spawn delay are taken on a later tick,
                        // once recoveryTimer reaches 0.
                        if (roster[i].recoveryTimer == 0)
                        {
                            roster[i].aiState = 1;
                            roster[i].behaviorState = 12;
                            if (roster[i].posX < GameConfig.viewX + (GameConfig.screenWidth >> 1))
                            {
                                roster[i].setState((byte) 1, (byte) -1, (byte) 0);
                            }
                            else
                            {
                                roster[i].setState((byte) 1, (byte) 1, (byte) 0);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * When taskTargets[0] is 1, its odd entries are unit ids, and a listed unit returns true. When
     * it is 0, they are item ids, and the unit returns true if any of them appears in its drop row
     * for the given tier (tier 2 in hard mode). spawnFormation and spawnEnemy store the result in
     * showShadow.
     */
    boolean hasBuff(final byte id, final byte tier)
    {
        if (canvas.world.taskTargets != null)
        {
            if (canvas.world.taskTargets[0] == 1)
            {
                for (int i = 1; i < canvas.world.taskTargets.length; i += 2)
                {
                    if (canvas.world.taskTargets[i] == id)
                    {
                        return true;
                    }
                }
            }
            else if (canvas.world.taskTargets[0] == 0)
            {
                final byte[][] table = dropTable[canvas.world.hardMode ? 2 : tier];
                for (int i = 1; i < canvas.world.taskTargets.length; i += 2)
                {
                    for (int j = 0; j < table[id].length; j += 2)
                    {
                        if (canvas.world.taskTargets[i] == table[id][j])
                        {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Value range per unit id, handed to randomRange; for example, unit 9 gives a value between 5
     * and 100. Row 0 is empty, so id 0 has no range.
     */
    short rollItemValue(final byte id)
    {
        final short[][] ranges = {new short[0], new short[]
        {
                1, 10
        }, new short[]
        {
                1, 10
        }, new short[]
        {
                5, 20
        }, new short[]
        {
                1, 10
        }, new short[]
        {
                1, 5
        }, new short[]
        {
                1, 5
        }, new short[]
        {
                1, 10
        }, new short[]
        {
                1, 50
        }, new short[]
        {
                5, 100
        }, new short[]
        {
                5, 100
        }, new short[]
        {
                1, 5
        }, new short[]
        {
                5, 100
        }};
        return (short) canvas.world.randomRange(ranges[id][0], ranges[id][1]);
    }

    /**
     * Drops item 74 with a value held in goldValue, when a roll of 0 to 99 is below chance. For
     * example, a chance of 30 succeeds 30 times in 100.
     */
    boolean spawnItemDrop(final byte kind, final int x, final int z, final byte side, final byte chance)
    {
        randRoll = (byte) canvas.world.randomIndex(100);
        if (randRoll >= chance)
            return false;
        final int itemKind = 74;
        // The value is rolled before the slot search, so whichever slot is used gets the same
        // value. Position uses the same 3 by 3 side grid as spawnDrop.
        final short value = rollItemValue(kind);
        final int dropX = x + (side % 3 - 1) * 30;
        final int dropZ = z + (side / 3 - 1) * 16;
        for (byte s = 0; s < itemDrops.length; ++s)
        {
            if (itemDrops[s] == null)
            {
                itemDrops[s] = new Projectile(canvas);
                itemDrops[s].initFromSprite(canvas.world.images, s, (byte) itemKind, (byte) 15, canvas.world.monsterStats, canvas.world.animTable, canvas.world.spriteFrames, (byte[][][]) null, (byte[][][]) null, (byte) 10, (byte) 10, (byte) 0);
                itemDrops[s].alive = 1;
                itemDrops[s].setPosition(dropX, 10, dropZ);
                itemDrops[s].goldValue = value;
                return true;
            }
            if (itemDrops[s].alive == 0)
            {
                itemDrops[s].initFromSprite(canvas.world.images, s, (byte) itemKind, (byte) 15, canvas.world.monsterStats, canvas.world.animTable, canvas.world.spriteFrames, (byte[][][]) null, (byte[][][]) null, (byte) 10, (byte) 10, (byte) 0);
                itemDrops[s].setPosition(dropX, 10, dropZ);
                itemDrops[s].setFrame(itemDrops[s].spriteIndex);
                itemDrops[s].goldValue = value;
                return true;
            }
        }
        final Projectile[] grown = new Projectile[itemDrops.length + 1];
        for (int i = 0; i < itemDrops.length; ++i)
        {
            grown[i] = itemDrops[i];
        }
        grown[grown.length - 1] = new Projectile(canvas);
        grown[grown.length - 1].initFromSprite(canvas.world.images, (byte) (grown.length - 1), (byte) itemKind, (byte) 15, canvas.world.monsterStats, canvas.world.animTable, canvas.world.spriteFrames, (byte[][][]) null,
                (byte[][][]) null, (byte) 10, (byte) 10, (byte) 0);
        grown[grown.length - 1].setPosition(dropX, 10, dropZ);
        grown[grown.length - 1].alive = 1;
        grown[grown.length - 1].goldValue = value;
        itemDrops = grown;
        return true;
    }

    /**
     * Draws the cursor 35 px above the point z - y, bobbing 2 px on alternate frames.
     */
    void drawCursor(final short x, final short y, final short z)
    {
        canvas.drawImageAt(cursorImage, x, z - y - 30 - 5 + GameCanvas.frameCounter % 2 * 2, 33, 0);
    }

    /**
     * Frames 1, 4 and 7 set hurtTimer to 2, and every other frame from 0 to 9 clears it.
     */
    void setHurt(final byte frame)
    {
        final byte[] hurtTable = {0, 2, 0, 0, 2, 0, 0, 2, 0, 0};
        player.hurtTimer = hurtTable[frame];
    }

    /**
     * Runs one tick of the scripted sequence. Each row from tutorialRow is {action, state,
     * direction, duration}. On a step's first tick, action 0 sets the player's state and
     * direction, and action 1 starts allies[0] moving in state 6. A step lasts duration + 1 ticks,
     * and scriptRunning is cleared when step 9 ends.
     */
    void tutorialStep()
    {
        final byte[] row = tutorialRow(tutorialStepIndex);
        if (tutorialTimer == 0)
        {
            if (row[0] == 0)
            {
                player.setState(row[1], row[2], (byte) 0);
                // State 16 steps (4, 6 and 8) hand out items 0, 1 and 2 in turn: (4 - 3) / 2 = 0,
                // (6 - 3) / 2 = 1 and (8 - 3) / 2 = 2. These indices reach the first three
                // itemDrops entries, which spawnSequence filled.
                if (row[1] == 16)
                {
                    final int index = (tutorialStepIndex - 3) / 2;
                    final String[] names = {"麻辣龙虾", "脑白银", "天山雪莲"};
                    player.addPopup(names[index], (byte) 10, (byte) 0);
                    canvas.world.pickedItemIndex = (byte) index;
                    itemDrops[index].alive = 0;
                }
            }
            else if (row[0] == 1)
            {
                allies[0].startMove((byte) 1, (byte) 0);
                allies[0].state = 6;
                allies[0].stepIndex = 0;
                allies[0].frameCounter = 0;
                allies[0].animEnded = false;
            }
        }
        if (++tutorialTimer > row[3])
        {
            tutorialTimer = 0;
            if (row[1] == 16)
            {
                canvas.world.setMode((byte) 2, (byte) 20);
            }
            if (++tutorialStepIndex == 10)
            {
                scriptRunning = false;
            }
        }
    }

    /**
     * Ten steps. Step 0 holds state 1 for duration 48, step 2 moves allies[0], and steps 3 to 8
     * alternate a duration 5 row in state 1 with a duration 8 row in state 16.
     */
    byte[] tutorialRow(final byte step)
    {
        byte[][] steps = new byte[][]
        {
                {
                        0, 1, 1, 48
                }, new byte[]
                {
                        0, 0, 1, 0
                }, new byte[]
                {
                        1, 6, -1, 50
                }, new byte[]
                {
                        0, 1, -1, 5
                }, new byte[]
                {
                        0, 16, -1, 8
                }, new byte[]
                {
                        0, 1, -1, 5
                }, new byte[]
                {
                        0, 16, -1, 8
                }, new byte[]
                {
                        0, 1, -1, 5
                }, new byte[]
                {
                        0, 16, -1, 8
                }, new byte[]
                {
                        0, 0, 1, 0
                }
        };
        return steps[step];
    }

    /**
     * Sets the player's posY to 310 and places items 35, 33 and 34 at x 369, 309 and 249, 60 px
     * apart, using 310 as their depth. Each goes to the first null or dead drop slot.
     */
    void spawnSequence()
    {
        player.posY = 310;
        final byte[] kinds = {35, 33, 34};
        final int[] xs = {369, 309, 249};
        final short depth = player.posY;
        for (int i = 0; i < kinds.length; ++i)
        {
            final byte kind = kinds[i];
            final int x = xs[i];
            for (byte s = 0; s < itemDrops.length; ++s)
            {
                if (itemDrops[s] == null)
                {
                    itemDrops[s] = new Projectile(canvas);
                    itemDrops[s].initFromSprite(canvas.world.images, s, kind, (byte) 15, canvas.world.monsterStats, canvas.world.animTable, canvas.world.spriteFrames, (byte[][][]) null, (byte[][][]) null, (byte) 10, (byte) 10, (byte) 0);
                    itemDrops[s].alive = 1;
                    itemDrops[s].setPosition(x, 0, depth);
                    break;
                }
                if (itemDrops[s].alive == 0)
                {
                    itemDrops[s].initFromSprite(canvas.world.images, s, kind, (byte) 15, canvas.world.monsterStats, canvas.world.animTable, canvas.world.spriteFrames, (byte[][][]) null, (byte[][][]) null, (byte) 10, (byte) 10, (byte) 0);
                    itemDrops[s].setPosition(x, 0, depth);
                    itemDrops[s].setFrame(itemDrops[s].spriteIndex);
                    break;
                }
            }
        }
    }
}
