/*
 * Models a thrown or fired object owned by a BattleSprite, set up either from sprite data through
 * initFromSprite or by copying another projectile. setFrame loads velocities, acceleration,
 * gravity, drag and hit settings from the cell row picked by spriteIndex and variant, with fixed
 * values for typeId 15 and 13 when no cells exist. Each tick counts down the timer, integrates
 * motion in move, applies the attack through the battle for type 14 and runs the owner's event
 * list. alive drops to 0 when the timer runs out, the object leaves the view or the depth band, or
 * a hit ends a projectile whose timer is -1.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public class Projectile extends Actor {
    BattleSprite owner;
    short timer;
    /**
     * Stored as kindCode plus 14.
     */
    byte kind;
    short goldValue;
    byte[] frameData;
    /**
     * 1 while active, 0 once tick or move has ended the projectile.
     */
    byte alive;
    byte spriteIndex;
    byte animState;

    /**
     * Bounce speed for type 15: it starts as the initial velocityY and loses 2 on each landing.
     */
    private short speedBackup;
    private short velocityY;
    private short gravity;
    private short velocityX;
    private short accelX;
    private short velocityZ;
    private short drag;

    /**
     * The owner's attrs list currently being scanned, selected by frameData[0].
     */
    byte[][] events;

    /**
     * Set by computeDamage from the owner's defenseCurrent and the cell's multiplier.
     */
    short damage;
    /**
     * -127 marks "no status effect" for hit checks.
     */
    byte statusEffect = -127;
    boolean hasHit;

    public Projectile(GameCanvas game) {
        super(game);
    }

    /**
     * velocityY is cleared first and then reloaded by setFrame when cells exist.
     */
    public Projectile(Projectile other) {
        super(other);
        this.timer = other.timer;
        this.frameData = other.frameData;
        this.velocityY = 0;
        setFrame(other.spriteIndex);
    }

    void copyFrom(Projectile other) {
        super.copyFrom(other);
        // Cleared before reassignment so setFrame sees a consistent state even if copyFrom
        // touched frameData.
        this.frameData = null;
        this.velocityY = 0;
        this.timer = other.timer;
        this.frameData = other.frameData;
        setFrame(other.spriteIndex);
    }

    void setOwner(BattleSprite owner) {
        this.owner = owner;
    }

    void updateFrame() {
        // A type 15 projectile blinks during its last ticks: with timer at 9 it is hidden, with
        // timer at 8 it is drawn.
        if (this.typeId == 15 && this.timer < 10 && this.timer % 2 == 1) {
            return;
        }
        drawSprite();
        checkHit();
    }

    void initFromSprite(Image[] images, byte kindCode, byte animCode, byte typeCode, short[][] rects, short[][][] parts, byte[][][] sequences, byte[][][] moveFrames, byte[][][] eventLists, byte sizeX, byte sizeY, byte frame) {
        setData(images, animCode, typeCode, rects, parts, sequences, moveFrames, eventLists, sizeX, sizeY);
        this.kind = (byte) (kindCode + 14);
        setFrame(frame);
        if (typeCode == 14) {
            this.animState = 9;
            computeDamage();
        } else if (typeCode == 15) {
            if (animCode == 74) {
                this.seqIndex = 20;
            } else if (animCode > -1) {
                // Codes above 59 are shifted down by 10, and a result of 70 becomes 55; for
                // example, 80 maps to 70 and then to 55.
                byte mapped = animCode > 59 ? (byte) (animCode - 10) : animCode;
                byte finalCode = mapped == 70 ? (byte) 55 : mapped;
                this.animSeq = new byte[][][]{{{finalCode, 0, 0, 0}}};
                this.seqIndex = 0;
            } else {
                // Negative codes become a positive sequence index, with -18 treated like -17, so
                // seqIndex becomes 17.
                this.seqIndex = (byte) (-1 * (animCode == -18 ? (byte) -17 : animCode));
            }
            this.animState = 0;
        } else if (typeCode == 13) {
            this.animState = 10;
        }
    }

    void setFrame(byte spriteIndex) {
        this.column = this.spriteIndex = spriteIndex;
        this.frameData = null;
        if (this.cells != null) {
            // Cell columns used here: [2] x speed (type 14 only), [3] vertical speed, [4] depth
            // speed, [5] x acceleration, [6] gravity, [7] drag, [9] hit count, [11] event code and
            // [12] hit tolerance.
            this.frameData = this.cells[this.spriteIndex][this.variant];
            if (this.typeId == 14) {
                this.velocityX = (short) this.frameData[2];
            }
            this.velocityY = (short) this.frameData[3];
            this.velocityZ = (short) this.frameData[4];
            this.accelX = (short) this.frameData[5];
            this.gravity = (short) this.frameData[6];
            this.drag = (short) this.frameData[7];
            this.hitCount = this.frameData[9];
            this.hitTolerance = this.frameData[12];
            this.eventCode = this.frameData[11];
        } else if (this.typeId == 15) {
            // Without cells, type 15 is launched upward at 10 with gravity -6 and lives for 200
            // ticks.
            this.velocityY = 10;
            this.gravity = -6;
            this.hitTolerance = 10;
            this.timer = 200;
        } else if (this.typeId == 13) {
            this.velocityX = 0;
            this.velocityY = 0;
            this.velocityZ = 0;
            this.accelX = 0;
            this.gravity = 0;
            this.drag = 0;
            this.hitCount = 0;
            this.hitTolerance = 0;
            this.eventCode = 0;
        }
        this.alive = 1;
        this.speedBackup = this.velocityY;
    }

    void setVelocity(short velocityY, short gravity) {
        this.velocityY = velocityY;
        this.gravity = gravity;
        this.hitTolerance = 10;
        // Timer -1 makes tick remove the projectile on its first successful applyAttack, instead
        // of on a countdown.
        this.timer = -1;
    }

    void move() {
        // The screen-edge and below-ground checks skip type 15, while the depth band applies to
        // every type. Motion is still applied on the tick that clears alive.
        if (this.typeId != 15 &&
                (this.facing == 1 && this.posX > GameConfig.viewX + GameConfig.screenWidth + this.bankX + 20 ||
                        this.facing == -1 && this.posX < GameConfig.viewX - this.bankX - 20 ||
                        this.posOffset < 0) ||
                this.posY > GameConfig.maxDepth ||
                this.posY < GameConfig.minDepth) {
            this.alive = 0;
        }
        this.velocityX += this.accelX;
        this.posX += this.facing * this.velocityX;
        this.velocityY += this.gravity;
        this.posOffset += this.velocityY;
        // Clamping at -1 gives type 15 an exact landing value to detect.
        this.posOffset = this.posOffset < -1 ? -1 : this.posOffset;
        // bounce on the ground with decreasing height
        if (this.typeId == 15 && this.posOffset == -1) {
            this.posOffset = 0;
            // A speed of 10 bounces back at 8, then 6, and so on down to 0, after which each
            // landing leaves the object resting on the ground.
            this.speedBackup = this.speedBackup - 2 < 0 ? (short) 0 : (short) (byte) (this.speedBackup - 2);
            this.velocityY = this.speedBackup;
        }
        this.posY += this.velocityZ;
    }

    void fireEvents() {
        if (this.typeId == 14 && this.frameData != null && this.frameData[0] != -1) {
            this.events = this.owner.attrs[this.frameData[0]];
            for (int i = 0; i < this.events.length; i++) {
                // Each event fires only on frame 0 of the step whose index equals events[i][3].
                // Its x offset is mirrored by facing.
                if (this.frameCounter == 0 && this.stepIndex == this.events[i][3]) {
                    switch (this.events[i][0]) {
                        case 13:
                            this.canvas.battle.spawnEffect(this.events[i][1], this.posX + this.facing * this.events[i][4], this.posOffset + this.events[i][5], this.posY + this.events[i][6], (byte) -2, (byte) (this.events[i][8] * this.facing), this.events[i][2]);
                            break;
                        case 14:
                            this.owner.spawnEffect(this.events[i][1], this.posX + this.facing * this.events[i][4], this.posOffset + this.events[i][5], this.posY + this.events[i][6], this.events[i][7], this.events[i][2]);
                            break;
                        case 16:
                            if (this.alive == 0) {
                                this.owner.spawnEffect(this.events[i][1], this.posX + this.facing * this.events[i][4], this.posOffset + this.events[i][5], this.posY + this.events[i][6], this.events[i][7], this.events[i][2]);
                            }
                            break;
                    }
                }
            }
        }
    }

    private void computeDamage() {
        if (this.cells != null) {
            this.damage = (short) (this.owner.defenseCurrent[0] + this.owner.defenseCurrent[2]);
            // For example, a defense sum of 40 and a cell value of 5 give 40 * 50 / 100 = 20, and
            // a small random amount from randomIndex(6) is then added.
            this.damage = (short) (this.damage * (this.cells[this.spriteIndex][this.variant][13] * 10) / 100);
            this.damage += this.canvas.world.randomIndex(6);
            // Cells longer than 14 entries carry status data, which the battle rolls into
            // statusEffect.
            if (this.cells[this.spriteIndex][this.variant].length > 14) {
                this.statusEffect = this.canvas.battle.rollStatus(this.cells[this.spriteIndex][this.variant]);
            } else {
                this.statusEffect = -127;
            }
            this.hasHit = false;
        }
    }

    void tick() {
        // A positive timer counts down to removal; -2 waits for animEnded instead.
        if (this.timer > 0 && --this.timer == 0) {
            this.alive = 0;
        } else {
            switch (this.timer) {
                case -2:
                    if (this.animEnded) {
                        this.alive = 0;
                    }
                    break;
            }
        }
        move();
        // Only type 14 with cell data and hitCount above 0 attacks; frameData[8] is passed to
        // applyAttack together with damage and statusEffect.
        if (this.typeId == 14 && this.frameData != null && this.hitCount > 0 && this.canvas.battle.applyAttack(this, this.frameData[8], this.damage, false, this.statusEffect) && this.timer == -1) {
            this.alive = 0;
        }
        fireEvents();
    }

    void checkHit() {
        // The cursor appears only while the object is within 25 px along x and 10 px in depth of
        // the player.
        if (this.typeId == 15 && Math.abs(this.posX - this.canvas.battle.player.posX) < 25 && Math.abs(this.posY - this.canvas.battle.player.posY) < 10) {
            this.canvas.battle.drawCursor(this.posX, this.posOffset, this.posY);
        }
    }
}
