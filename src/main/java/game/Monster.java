/*
 * Each enemy keeps its own position, facing, AI state and timers, and tick() advances it once per
 * game update. Kinds 4 and 101 do nothing, kind 100 runs a short animation, guards run think() and
 * all other kinds run chase(). Both AI paths call lookForPlayer, which tests view bounds, line of
 * sight, sight range and facing. As a side effect, lookForPlayer also offers the monster to
 * GameData as the player's auto-aim target. Shots go through shoot, which spawns a projectile and
 * raises the alarm. Much of the shared state sits in GameData, so lookForPlayer must run before
 * any code that reads GameData.lookDir or lastDistSq.
 */
package game;

/**
 *  monster definations
 */
public class Monster {
    /** 发现玩家后首次开火前的等待初值，按难度索引  */
    static final byte[] firstShotDelays 
            = { -3, -2, -1, -1, 0, 1 };

    short unit;
    byte  region;
    /** sprite 在地图上的相对坐标  */
    short posX,
    /** sprite 在地图上的相对坐标  */
            posY;

    /** movement algorithm:  direction step  */
    byte  dirX,
    /** movement algorithm:  direction step  */
            dirY;
    /** sprite kind  */
    short kind;
    /** 上一个路点 */
    short lastNode,
    /** 当前对象SELECT索引  */
            index;
    /** 当前路点 */
    short currentNode;
    /** 运动步数记录，用于渲染动画的循环等  */
    short turnCount;
    /** sprite current move direction  */
    short heading,
    /** AI state */
            state;
            
    /*
     *  movement algorithm
     */
    /** sprite begin searching from this direction  */
    short startHeading,
    /** 转弯动画帧记录 */
            turnPhase;
            
    /** movement algorithm: steps to move  */
    short moveSteps;
    /** movement algorithm: distance snapshot  */
    int  distSq;
            
    /** 最后看到玩家的位置  */
    short lastSeenX,
            lastSeenY;
    /*
     *  misc temp timing data
     */
    /** 距上次动作的时间计数  */
     int  idleTicks,
    /** 渲染控制标志，bit 1 : 隐藏  */
            flags;
    /**
     * Area number of the cell the monster last stepped into while pursuing, taken from
     * GameData.areaAt.
     */
    short area;
            
    byte  hitPoints;
    /** true : think(), false : chase()  */
    boolean isGuard;
            
            
    /*
     *  Methods
     */

    /**
     *  主体渲染方法
     */
    public void draw() {
        // Bit 1 of flags hides the sprite; once flags is positive tick counts it up, so this bit
        // flips every two ticks and the monster blinks, e.g. flags 1 to 6 give bit 1 as 0, 1, 1,
        // 0, 0, 1.
        if( (flags >> 1 & 1) != 0 ) {
            return;
        }
        // Sprites are placed relative to the camera origin in GameCanvas.viewX/viewY.
        int x = posX - GameCanvas.viewX;
        int y = posY - GameCanvas.viewY;
        
        // spriteIndex stays -1 for kinds not listed, such as 101, so the draw call at the end is
        // skipped for them.
        int spriteIndex = -1;
        int spriteFrame = 0;
        int spriteWidth = 0;
        int spriteHeight = 0;
        switch( kind ) {
            case 1:
                spriteIndex = 4;
                // Kind 1 sheets hold five frames per heading: the first is the pose used while
                // turnPhase is nonzero and the next four cycle with turnCount, e.g. heading 2 and
                // turnCount 6 give 2*5 + 2 + 1 = 13.
                spriteFrame = ( turnPhase == 0 ?
                                heading * 5 + ( turnCount & 3 ) + 1 : heading * 5 );
                spriteWidth = 16;
                spriteHeight = 17;
                break;
            case 2:
                spriteIndex = 6;
                spriteFrame = heading;
                spriteWidth = 16;
                spriteHeight = 17;
                break;
            case 3:
                spriteIndex = 2;
                spriteFrame = heading;
                spriteWidth = 16;
                spriteHeight = 16;
                break;
            case 4:
                spriteIndex = 8;
                spriteFrame = 0;
                spriteWidth = 8;
                spriteHeight = 9;
                break;
            case 100:
                spriteIndex = 10;
                // tick stops raising turnCount at 5 for kind 100, so this frame stops at 2.
                spriteFrame = turnCount >>> 1;
                spriteWidth = 16;
                spriteHeight = 13;
                break;
            default:
                break;
        }
        if( spriteIndex > 0 ) {
            GameCanvas.drawSprite(spriteIndex, spriteFrame, x, y, spriteWidth, spriteHeight, true);
        }
    }
    
    /**
     *  判断玩家是否可见且可被射击，
     *  返回朝向玩家的方向，否则返回 255
     */
    public int lookForPlayer() {
        // Both points are sprite centres, the player's one pixel lower, so sight and direction run
        // from centre to centre.
        int playerX = World.playerX + 8;
        int playerY = World.playerY + (8 + 1);
        int x = posX + 8;
        int y = posY + 8;
        // Only monsters near the view can see or be aimed at. Off view, or without line of sight,
        // GameData.lookDir and GameData.lastDistSq are left unchanged.
        if( posX - GameCanvas.viewX < 85 && posX - GameCanvas.viewX > -15 && posY - GameCanvas.viewY > -15 && posY - GameCanvas.viewY < 63 ) {
            if( !World.hasLineOfSight(playerX, playerY, x, y) ) {
                return 255;
            }
            int dx = playerX - x;
            int dy = playerY - y;
            // In smooth mode directionTo also stores distance squared plus one in
            // GameData.lastDistSq, which the aim and range tests below read.
            GameData.lookDir = (short)World.directionTo(GameData.lookDir, dx, dy, true);

            // lookDir + 4 points from the player to this monster; dr is 0, 1 or 2 when the
            // player's lastDir is within one step of it, e.g. lastDir 2 with the monster due east
            // (lookDir 6) gives (2 + 16 - 10 + 1) & 7 = 1.
            byte dr = (byte)(World.lastDir + 16 - (GameData.lookDir + 4) + 1 & 7);
            
            // Among monsters in the player's facing cone, only a strictly nearer one replaces the
            // auto-aim target that World.fire reads.
            if( dr <= 2 && GameData.lastDistSq < GameData.aimDistSq ) {
                GameData.aimDistSq = GameData.lastDistSq;
                GameData.aimX = (short)x;
                GameData.aimY = (short)y;
                GameData.aimTarget = index;
                GameData.nextStep = dr;
            }
            
            // The range column is kind + 2 + alarmOffset, so sight range depends on difficulty,
            // kind and alarm state.
            if( GameData.lastDistSq > GameData.sightRangeSq[GameData.difficulty][kind + 2 + GameData.alarmOffset] ) {
                return 255;
            }
            // A negative dot product of the vector to the player with the heading's offset means
            // the player is behind the monster.
            if( dx * GameData.directionOffsets[heading][0] + dy * GameData.directionOffsets[heading][1] < 0 ) {
                return 255;
            }
            // While the alarm is on, each sighting refills alarmTimer to 40; otherwise the first
            // monster to see the player becomes the spotter.
            if( GameData.alarmOn ) {
                GameData.alarmTimer = 40;
            } else if( GameData.spotter ==  -1 ) {
                GameData.spotter = index;
            }
            return GameData.lookDir;
        }
        return 255;
    }
                        
    /*  tick event method */
    public void tick() {
        // Kinds 4 and 101 have no per-tick behaviour, and kind 100 only advances its animation
        // counter.
        switch(kind) {
            case 4:
            case 101:
                break;
                
            case 100:
                if( turnCount <= 4 ) {
                    turnCount++;
                }
                break;
            default:
                if( isGuard ) {
                    think();
                } else {
                    chase();
                }
                break;
        }
        // idleTicks counts for every kind; the AI resets it after shots and turns and compares it
        // with fire delays and the 75-tick limit.
        idleTicks++;
        if( flags > 0 ) {
            flags++;
        }
    }
    
    /**
     *  shoot
     *  @param atPlayer true : 朝玩家射击; false : 朝当前路点射击
     */
    public void shoot( boolean atPlayer ) {
        int vx, vy, mx, my, mX, mY;
        // The shot starts from the monster centre, one pixel low, to match the offset used for the
        // target point.
        mx = posX + 8;
        my = posY + (8 + 1);
        if( atPlayer ) {
            mX = World.playerX + 8 - mx;
            mY = World.playerY + (8 + 1)  - my;
            // The velocity is the vector scaled to a Manhattan length of 10, truncated: mX 30 and
            // mY -10 give a sum of 40, so vx = 300/40 = 7 and vy = -100/40 = -2.
            mx = ( mX >= 0 ? mX : -mX ) + ( mY >= 0 ? mY : -mY );
            // A zero sum would divide by zero, so it is raised to 1.
            if( mx == 0 ) {
                mx = 1;
            }
            vx = 2 * 5 * mX / mx;
            vy = 2 * 5 * mY / mx;
        } else {
            mX = GameData.unitX[currentNode] + 8 - mx;
            mY = GameData.unitY[currentNode] + (8 + 1) - my;
            mx = ( mX >= 0 ? mX : -mX ) + ( mY >= 0 ? mY : -mY );
            // Shots toward the current node are scaled to a Manhattan length of 20, twice the
            // speed of shots at the player.
            vx = 20 * mX / mx;
            vy = 20 * mY / mx;
        }
        // Muzzle offsets come per kind and heading, and my - mY is how far the muzzle sits above
        // the body line.
        mX = posX + GameData.muzzleX[kind][heading];
        mY = posY + GameData.muzzleY[kind][heading];
        GameData.spawnProjectile(mX, mY, my - mY, vx, vy, this.index);
        // Every monster shot raises the alarm.
        GameData.raiseAlarm();
    }

    
    /**
     *  原地警戒的怪物：
     *  没有后续路点时转向、射击玩家；否则朝路点方向处理
     */
    public void think() {
        // currentNode is refreshed on every tick from the lane after lastNode; the value 255 means
        // there is no node to face.
        int next = GameData.findLaneTarget(lastNode, 255);
        currentNode = (short)next;
        
        if( next == 255 ) {
            if( state != 4 ) {
                if( GameData.alarmOn ) {
                    // With the alarm on, the guard turns toward the player before looking, so the
                    // facing test in lookForPlayer checks against a heading aimed at the player.
                    heading = (short)World.directionTo(heading, World.playerX - posX, World.playerY - posY, true);
                }
                int r = lookForPlayer();
                if( r != 255 ) {
                    heading = (short)r;
                    // Entering state 3 from states 0, 1 or 2 primes idleTicks with the first-shot
                    // wait, while staying in state 3 keeps the running count.
                    if( state < 3 ) {
                        // The first-shot wait starts at firstShotDelays, so a negative entry
                        // lengthens the time before the fire delay is exceeded.
                        idleTicks = firstShotDelays[GameData.difficulty + GameData.alarmOffset];
                        state = 3;
                    }
                } else if( state == 3 ) {
                    // After sight is lost while firing, a lastDistSq below 10 (under 3 pixels)
                    // keeps the guard facing lookDir; otherwise it drops to state 2 and scans.
                    if( GameData.lastDistSq < 10 ) {
                        // still armed player, reassign heading
                        if( GameData.lookDir != 255 ) {
                            heading = GameData.lookDir;
                        }
                    } else {
                        state = 2;
                    }
                }
            }
            
            // In think, states 0 and 2 scan, 1 turns home, 3 fires and 4 turns to the player and
            // starts firing.
            switch( state ) {
                // 转回初始方向
                case 1:
                    if( idleTicks % 10 == 0 ) {
                        // The guard turns one step every 10 ticks the short way round: with start
                        // 6 and heading 1, (8 + 6 - 1) & 7 = 5 is above 4, so it turns through 0,
                        // 7 and 6, then goes back to state 0.
                        if( ( 8 + startHeading - heading & 7 ) <= 4 ) {
                            heading = (short)(heading + 1 & 7);
                            turnPhase = 0;
                        } else {
                            heading = (short)(heading + 7 & 7);
                            turnPhase = 2;
                        }
                        if( heading == startHeading ) {
                            state = 0;
                        }
                        // Resetting idleTicks places the next turn 10 ticks later.
                        idleTicks = 0;
                    }
                    break;
               // continuous fire
                case 3:
                    // Monster fire delays use fireDelays column kind + 2, while the player's use
                    // the weapon index.
                    if( idleTicks > GameData.fireDelays[GameData.difficulty][kind + 2] ) {
                        // After a shot idleTicks restarts at 0, so later shots wait the full fire
                        // delay instead of the first-shot wait.
                        shoot(true);
                        idleTicks = 0;
                    }
                    turnPhase = 0;
                    break;
                case 4:
                    // State 4 faces the player at once and enters state 3 with the first-shot
                    // wait.
                    heading = (short)(World.directionTo(heading, World.playerX - posX, World.playerY - posY, true));
                    state = 3;
                    idleTicks = firstShotDelays[GameData.difficulty + GameData.alarmOffset];
                    break;
               // 左右来回张望
                default:
                    // State 2 gives up scanning after 75 idle ticks and turns back home, while
                    // state 0 scans with no limit.
                    if( idleTicks > 75 && state == 2 ) {
                        state = 1;
                        break;
                    }
                    // Every 10 ticks turnPhase steps through 0 to 3 and the heading moves +1, -1,
                    // -1, +1, so a heading h sweeps to h+1, h, h-1 and back to h.
                    if( idleTicks % 10 == 0 ) {
                        if( turnPhase != 0 && turnPhase != 3 ) {
                            heading = (short)(heading + 7 & 7);
                        } else {
                            heading = (short)(heading + 1 & 7);
                        }
                        turnPhase = (short)((turnPhase + 1) & 3);
                    }
                    break;
            }
        } else {
            // A guard with a next node faces that node's point, centre-adjusted like other
            // targets.
            heading = (short)(World.directionTo(heading, GameData.unitX[next] + 8 - posX, GameData.unitY[next] + (8 + 1) - posY, true));
            
            // r only serves as a seen flag here, and the facing test uses the heading toward the
            // node.
            int r = lookForPlayer();
            if( r != 255 || state == 4 ) {
                if( state != 3 ) {
                    idleTicks = firstShotDelays[GameData.difficulty + GameData.alarmOffset];
                    state = 3;
                }
                // unitBomb maps a node to a bomb slot, with 255 meaning none. A bomb there gets
                // lifeLeft 150, which Spark.update counts down to a game over; the exits close and
                // the guard turns to the player instead of shooting.
                short sparkIndex = GameData.unitBomb[next];
                if( sparkIndex != 255 ) {
                    GameData.bombs[sparkIndex].lifeLeft = 150;
                    GameData.exitsOpen = false;
                    GameData.clearLanes(lastNode);
                    heading = (short)(World.directionTo(heading, World.playerX - posX, World.playerY - posY, true));
                    GameData.showMessage((short)2, true);
                } else if( idleTicks > GameData.fireDelays[GameData.difficulty][kind + 2] ) {
                    shoot(false);
                    idleTicks = 0;
                } else {
                    GameData.showMessage((short)4, true);
                }
            }
        }                                        
    }
    
    /**
     * define move method
     */
    public void chase() {
        // vx and vy run from the monster's corner to the player's corner, not centre to centre,
        // and serve both for turning and for the 30-pixel test.
        int vx = World.playerX - posX;
        int vy = World.playerY - posY;
        // The alarm or state 4 turns the monster to the player before it looks; without the alarm,
        // idleTicks is set to the first-shot wait on each such tick.
        if(  state == 4 || GameData.alarmOn ) {
            heading = (short)(World.directionTo(heading,vx,vy, true));
            if( !GameData.alarmOn ) {
                idleTicks = firstShotDelays[GameData.difficulty + GameData.alarmOffset];
            }
        }
        
        int d = lookForPlayer();
        if( d != 255 ) {
            // 900 is 30 squared. Beyond 30 pixels the monster pursues at 3 + speedBonus per step
            // and records where it saw the player; nearer, it stands and fires in state 2.
            if( (vx * vx + vy * vy) > 900 ) {
                // Only a switch into state 1 primes the first-shot wait, so repeated sightings
                // during a chase don't push the shot back.
                if( state != 1 ) {
                    state = 1;
                    idleTicks = firstShotDelays[GameData.difficulty + GameData.alarmOffset];
                }
                turnPhase = 0;
                moveSteps = (short)(3 + GameData.speedBonus);
                lastSeenX = World.playerX;
                lastSeenY = World.playerY;
            } else {
                state = 2;
                turnPhase = 0;
            }
        }
        
        // In chase, state 0 walks to currentNode, 1 pursues, 2 stands and fires and 3 waits at a
        // node.
        switch(state) {
            case 0: {
                // 沿路点移动
                int mx = GameData.unitX[currentNode] - posX;
                int my = GameData.unitY[currentNode] - posY;
                int dist = mx * mx + my * my;
                if( dist != 0 && dist < distSq ) {
                    dirY = 0;
                    dirX = 0;
                    if( mx > 0 ) {
                        dirX = 1;
                    } else if( mx < 0 ) {
                        dirX = -1;
                    }
                    if( my > 0 ) {
                        dirY = 1;
                    } else if( my < 0 ) {
                        dirY = -1;
                    }
                    // Non-smooth directionTo maps the signs straight to a heading and leaves
                    // lastDistSq untouched.
                    heading = (short)(World.directionTo(heading, dirX, dirY, false));
                    posX += dirX * moveSteps;
                    posY += dirY * moveSteps;
                    // At 2 pixels or less per step the walk frame advances only on odd tickCount,
                    // half as often.
                    if( moveSteps <= 2 ) {
                        turnCount += GameData.tickCount & 1;
                    } else {
                        turnCount++;
                    }
                } else {
                    // Reaching or overshooting the node snaps the monster onto its point and
                    // starts the wait in state 3.
                    posX = GameData.unitX[currentNode];
                    posY = GameData.unitY[currentNode];
                    state = 3;
                    idleTicks = 0;
                }
                // distSq keeps this tick's distance for the next shrink test; it is reset to 200 *
                // 200 for each new leg, so a first step from up to 200 pixels away passes.
                distSq = dist;
                break;
            }
            case 1:
            case 2:
                // Pursuers and shooters both fire at the player when seen and the fire delay has
                // passed.
                if( d != 255 ) {
                    heading = (short)d;
                    if(idleTicks > GameData.fireDelays[GameData.difficulty][kind + 2]){
                        shoot(true);
                        idleTicks = 0;
                    }
                }
                
                // After more than 75 idle ticks the monster goes back to patrolling toward
                // currentNode at 2 + speedBonus pixels a step.
                if( idleTicks > 75 ) {
                    state = 0;
                    moveSteps = (short)(2 + GameData.speedBonus);
                    distSq = 200 * 200;
                }
                // A shooter in state 2 never moves.
                if( state == 2 ) {
                    break;
                }
                if( d == 255 ) {
                    // Out of sight, a pursuer heads for the spot where it last saw the player.
                    heading = (short)(World.directionTo(heading, lastSeenX - posX, lastSeenY - posY, true));
                }
                // An idleTicks above 75 means the state was just set to 0 above, so no pursuit
                // step is taken this tick.
                if( idleTicks <= 75 ) {
                    dirX = GameData.directionOffsets[heading][0];
                    dirY = GameData.directionOffsets[heading][1];
                    
                    int dx = posX + dirX * moveSteps;
                    int dy = posY + dirY * moveSteps;
                    int next = GameData.areaAt(dx, dy);
                    // The step is taken only where GameData.areaAt gives something other than 255.
                    if( next != 255 ) {
                        posX = (short)dx;
                        posY = (short)dy;
                        area = (short)next;
                        if( moveSteps <= 2 ) {
                            turnCount += GameData.tickCount & 1;
                            break;
                        }
                        turnCount++;
                    }
                }
                break;
            case 3:
                // 在路点停留，时间到后前往下一个路点
                if( GameData.unitCooldown[currentNode] != 0 && idleTicks >= GameData.unitCooldown[currentNode] ) {
                    // If no next node is found, state 0 with the same node gives distance 0, which
                    // snaps back into state 3 and waits a full cooldown before the next try.
                    int nextId = GameData.findLaneTarget(currentNode, lastNode);
                    if( nextId != 255 ) {
                        lastNode = currentNode;
                        currentNode = (short)nextId;
                        distSq = 200 * 200;
                    }
                    state = 0;
                    break;
                }
                return;
            default:
                break;
        }
        
    }
    
    
}
