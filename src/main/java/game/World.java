/*
 * Holds the player's state, the 32-by-32 collision grid and save-game I/O as statics. step moves
 * the player 4 pixels in dirIndex's direction, sidesteps 2 pixels when blocked, scrolls the view
 * and then runs the area and hostage checks; drawPlayer and fire use the lastDir it leaves. Each
 * blockMap cell covers 4x4 pixels and keeps a collision bit in bit 0 and an area number above it.
 * markRect, clearRect and setRect write the grid, while isBlocked, isMarked, areaAt and
 * hasLineOfSight read it. directionTo turns a vector into one of eight directions for both
 * monsters and the player, and persist loads or saves unlocks, progress and sound in one
 * three-byte record.
 */
package game;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/*
 *  class World contain IO, collision of in-game world & player
 */
public class World {
    /*
     *  player data
     */
    /** 玩家当前位置坐标  */
    static short playerX = 20, playerY = 50;
    
    /** 玩家当前运动方向，不在 0-7 之内表示静止  */
    static byte  dirIndex = -1;
    
    /** 玩家闪烁计数，奇数时不绘制  */
    static byte  cooldown;
    
    /** 玩家上次运动方向  0-7  */
    static short lastDir;
    
    /** 
     *  玩家运动的总步数，
     *  用于判断渲染哪一帧
     */
    static short stepCount;
    
    /*
     *  level data
     */
    /** 游戏当前关卡  */
    static byte  clearedMissions;
    
    /** 
     *  碰撞网格，每格对应 4x4 像素：
     *  最低位为碰撞标记，其余位保存区域值
     */
    static byte[][] blockMap = new byte[32][32];
    
    static byte  health = 100;
    
    /**
     * Missions 0 and 1 start unlocked, and persist restores 2 and 3.
     */
    static boolean[] missionUnlocked = { true, true, false, false };
    
    /*
     *  IO & user options
     */
    /** 存档文件IO临时数组  */
    static byte[] saveBuffer = new byte[3];
    static boolean thirdWeaponUnlocked = false;
    static boolean bonusHealthUnlocked = false;
    static boolean eliteUnlocked = false;
    
    
    /*
     *  Methods
     */
    
    /**
     *  玩家移动方法
     */
    public static final void step () {
        // A dirIndex outside 0-7 means standing; stepCount 0 makes drawPlayer show the direction's
        // first frame.
        if( dirIndex < 0 || dirIndex > 7 ) {
            stepCount = 0;
            return;
        }
        short vX = playerX, vY = playerY;
        lastDir = dirIndex;
        byte dirX = GameData.directionOffsets[dirIndex][0];
        byte dirY = GameData.directionOffsets[dirIndex][1];
        // Both branches give 4, so each moving axis advances 4 pixels, diagonals included.
        int speed = ((lastDir & 1) == 0) ? 4 : 4;
        vX += dirX * speed;
        vY += dirY * speed;
        // isPlayerBlocked returns true when the spot is off limits or blocked, so blocked is true
        // when the full step fails.
        boolean blocked = isPlayerBlocked(vX, vY);
        if( blocked ) {
            // 被阻挡时尝试沿墙滑动
            if( dirX == 0 ) {
                lastDir = dirY > 0 ? (byte)3 : 1;
                vX = (short)(playerX + 2);
                vY = playerY;
                blocked = isPlayerBlocked(vX, vY);
            } else if( dirY == 0 ) {
                lastDir = dirX > 0 ? (byte)3 : 5;
                vX = playerX;
                vY = (short)(playerY + 2);
                blocked = isPlayerBlocked(vX, vY);
            } else {
                vX = playerX;
                vY = (short)(playerY + dirY * 2);
                if( blocked = isPlayerBlocked(vX, vY) ) {
                    vX = (short)(playerX + dirX * 2);
                    vY = playerY;
                    blocked = isPlayerBlocked(vX, vY);
                }
            }
        }
        
        if( !blocked ) {
            int offX = vX - GameCanvas.viewX;
            int offY = vY - GameCanvas.viewY;
            
            // Only in screenState 6 does the view follow, keeping the player's view offset within
            // 37-40 across and 23-29 down, e.g. an offX of 45 moves viewX by 5.
            if( GameCanvas.screenState == 6 ) {
                if( offX >= 40 ) {
                    GameCanvas.viewX += offX - 40;
                } else if ( offX <= 37  ) {
                    GameCanvas.viewX -= 37 - offX;
                }
                if( offY >= 29 ) {
                    GameCanvas.viewY += offY - 29;
                } else if ( offY <= 23 ) {
                    GameCanvas.viewY -= 23 - offY;
                }
            }
            
            // After each move the view origin is clamped to 0-43 across and 0-63 down.
            if( GameCanvas.viewX > 43 ) {
                GameCanvas.viewX = 43;
            } else if( GameCanvas.viewX < 0 ){
                GameCanvas.viewX = 0;
            }
            if( GameCanvas.viewY > 63 ) {
                GameCanvas.viewY = 63;
            } else if( GameCanvas.viewY < 0 ){
                GameCanvas.viewY = 0;
            }
            
            // The position changes only when a step or sidestep is free; area and hostage checks
            // and stepCount still run after a blocked try, so the walk animation cycles against a
            // wall.
            playerX = vX;
            playerY = vY;
        }
        GameData.checkAreaTouch();
        
        GameData.checkHostageTouch();
        
        // set step counter
        stepCount++;
    }
    
    /**
     *  碰撞检测方法
     *  特点：比玩家略小的碰撞体大小
     */
    public static final boolean isPlayerBlocked( int x, int y ) {
        // The position must lie within -2 to 115 across and -2 to 112 down, and the collision box
        // starts 2 pixels in and 6 down, 12 by 13 pixels.
        if( x < -2 || y < -2 || (x + 13) > 128 ||  (y  + 16) > 128 ) {
            return true;
        }
        return isBlocked(x + 2, y + 6, 12, 13);
    }
    
    /**
     *  玩家图形渲染方法
     */
    public static final void drawPlayer() {
        int vX = playerX - GameCanvas.viewX;
        int vY = playerY - GameCanvas.viewY;
        // Four frames per direction: lastDir 3 with stepCount 6 draws frame 12 + 2 = 14.
        int frame = (lastDir << 2) + (stepCount & 3);
        // The player blinks while cooldown counts down, drawn only on even values, and cooldown
        // drops by one each draw.
        if( (cooldown & 1) == 0 ) {
            GameCanvas.drawSprite(0, frame, vX, vY, 16, 19, true);
        }
        if( cooldown > 0 ) {
            cooldown--;
        }
    }

    /**
     *  玩家射击方法
     */
    public static final void fire() {
        // Shots wait until totalTicks passes nextFireTick, and an empty weapon does nothing.
        if( GameData.totalTicks <= GameData.nextFireTick ) {
            return;
        }
        if( GameData.ammo[GameData.weapon] == 0 ) {
            return;
        }
        int vx, vy, mx, my, tx, ty;
        // aimTarget 255 means lookForPlayer locked no monster.
        if( GameData.aimTarget != 255 ) {
            // Recheck direction to target
            lastDir = (short)World.directionTo(lastDir,(GameData.aimX - playerX - 8), (GameData.aimY - playerY - 9), true);
        }
        // Shots leave 4 pixels below the sprite top, not from the +9 centre used when turning to
        // aim.
        mx = playerX + 8;
        my = playerY + 4;
        // An aim point on the firing point itself gives no direction; that shot goes along lastDir.
        if( GameData.aimTarget != 255 && ( GameData.aimX != mx || GameData.aimY != my ) ) {
            tx = GameData.aimX - mx;
            ty = GameData.aimY - my;
            mx = ( tx >= 0 ? tx : -tx ) + ( ty >= 0 ? ty : -ty );
            // Aimed shots scale to a Manhattan length of 20: an aim point 40 right and 10 down
            // gives a sum of 50, so vx is 16 and vy is 4.
            vx = 20 * (GameData.aimX - (playerX + 8)) / mx;
            vy = 20 * (GameData.aimY - (playerY + 4)) / mx;
        } else {
            // Unaimed shots move 10 times lastDir's offset on each axis.
            vx = GameData.directionOffsets[lastDir][0] * 10;
            vy = GameData.directionOffsets[lastDir][1] * 10;
        }
        // Row 0 of the muzzle tables belongs to the player, while monsters index them by their
        // kind.
        tx = playerX + GameData.muzzleX[0][lastDir];
        ty = playerY + GameData.muzzleY[0][lastDir];
        // The third argument is the muzzle's height above the body line at playerY + 4. Monsters
        // pass their index where 0xFF stands here.
        mx = playerY + 4 - ty;
        GameData.spawnProjectile(tx, ty, mx, vx, vy, 0xFF);
        GameData.ammo[GameData.weapon]--;
        GameCanvas.drawAmmoNumber(GameData.ammo[GameData.weapon]);
        GameData.nextFireTick = GameData.totalTicks + GameData.fireDelays[GameData.difficulty][GameData.weapon];
        // Clearing aimTarget makes each lock serve one shot, and lookForPlayer must pick a target
        // again.
        GameData.aimTarget = 255;
        GameData.missCount++;
        if(GameData.soundEnabled) {
            GameData.playSound(GameData.soundClips[8]);
        }
    }
    
    /**
     *  Persistance storage method.
     */
    public static final void persist(boolean writeMode) {
        RecordStore save = null;
        RecordEnumeration saveRecord = null;
        saveBuffer[0] = saveBuffer[1] = saveBuffer[2] = 0x00;
        try {
            // Opens or creates the store; only the first enumerated record is read or overwritten,
            // and a record is added only when none exists.
            save = RecordStore.openRecordStore("R6", true);
            saveRecord = save.enumerateRecords(null, null, false );
            if( writeMode ) {
                /*
                 *  byte 0 : 1 missionUnlocked[2], 2 missionUnlocked[3], 4 thirdWeaponUnlocked,
                 *           8 bonusHealthUnlocked
                 *  byte 1 : clearedMissions
                 *  byte 2 : GameData.soundEnabled
                 */
                saveBuffer[0] = (byte) (((missionUnlocked[2] ? 1 : 0)
                                    + (missionUnlocked[3] ? 2 : 0) + (thirdWeaponUnlocked ? 4 : 0)
                                    + (bonusHealthUnlocked ? 8 : 0)) );
                saveBuffer[1] = clearedMissions;
                saveBuffer[2] = (byte) (GameData.soundEnabled ? 1 : 0);
                
                if( saveRecord.hasNextElement() ) {
                    save.setRecord( saveRecord.nextRecordId(), saveBuffer, 0x00, 3 );
                } else {
                    save.addRecord(saveBuffer, 0x00, 3);
                }
            } else {
                if( saveRecord.hasNextElement() ) {
                    byte[] content = save.getRecord( saveRecord.nextRecordId() );
                    // 每个标志只有在前一个标志开启时才有效
                    missionUnlocked[2] = (content[0] & 1) != 0;
                    missionUnlocked[3] =(content[0] & 2) != 0
                            && missionUnlocked[2];
                            
                    // eliteUnlocked has no bit of its own and on load copies bonusHealthUnlocked.
                    eliteUnlocked = bonusHealthUnlocked    = (content[0] & 8) != 0
                            && missionUnlocked[3];
                    thirdWeaponUnlocked        = (content[0] & 4) != 0 && bonusHealthUnlocked;
                    
                    clearedMissions       = content[1];
                    
                    GameData.soundEnabled = (content[2] & 1) != 0;
                    
                    // Both sound menu entries get 4 when sound is on and 3 when it is off.
                    GameCanvas.menuItems[1][3] = GameCanvas.menuItems[0][2] = (byte)(GameData.soundEnabled ? 4 : 3);
                }
            }
        } catch (Exception ex) {
            // 存档读写失败时忽略
        } finally {
            // The enumeration and store close here, also after a failed read or write.
            try {
                if( saveRecord != null ) {
                    saveRecord.destroy();
                }
                if( save != null ) {
                    save.closeRecordStore();
                }
            } catch (Exception ex) {
            }
        }
        // A garbage collection is requested after every load or save.
        Runtime.getRuntime().gc();
    }
    
    /**
     *  方法：求两个坐标间方向
     *  参数：dx, dy 坐标差之分量; 平滑标志：适用于角色移动方向，
     *  同时把距离平方加一存入 GameData.lastDistSq
     */
    public static final int directionTo( int d, int dx, int dy, boolean smooth ){
        int ax, ay;
        if( smooth ) {
            ax = dx >= 0 ? dx : -dx;
            ay = dy >= 0 ? dy : -dy;
            // lastDistSq is set only in smooth mode, as distance squared plus one, so it is never
            // zero.
            GameData.lastDistSq = ax * ax + ay * ay + 1;
            int sum = ax + ay + 1;
            // A component is dropped when four times it is below the sum plus one: dx 10 and dy 2
            // give 8 < 13 and direction 2, while dy 4 gives 16 >= 15 and the diagonal 3.
            if( (ax << 2) < sum ) {
                dx = 0;
            }
            if( (ay << 2) < sum ) {
                dy = 0;
            }
        }
        // Directions run clockwise from 0 for up, with y growing downward: 1 up-right, 2 right, 3
        // down-right, 4 down, 5 down-left, 6 left and 7 up-left.
        if( dx > 0 ) {
            if( dy > 0 ) {
                return 3;
            }
            if( dy < 0 ) {
                return 1;
            }
            return 2;
        }
        if( dx < 0 ) {
            if(dy > 0 ) {
                return 5;
            }
            if( dy < 0 ) {
                return 7;
            }
            return 6;
        }
        if( dy > 0 ) {
            return 4;
        }
        if( dy < 0 ) {
            return 0;
        }
        // A zero vector keeps the direction d that was passed in.
        return d;
    }
    
    /**
     *  方法 ：屏障重置
     */
    public static final void clearMap() {
        for( int i = 0; i < 32; i++ ) {
            for( int j = 0; j < 32; j++ ) {
                // 0x7E is area 63 with no collision bit. setRect never writes 63, so cleared cells
                // read the same as off-grid ones in areaAt.
                blockMap[i][j] = (byte)0x7E;
            }
        }
    }
    
    /**
     *  方法： 在碰撞体上标记位置为不可穿越
     */
    public static final void markRect( int x, int y, int w, int h ) {
        // The pixel rectangle becomes an inclusive cell range with each corner clamped to 0-31, so
        // a rectangle off the grid still marks edge cells, e.g. x 200 gives column 31.
        short x0 = (short)(x >> 2);
        short y0 = (short)(y >> 2);
        short x1 = (short)((x + w - 1) >> 2);
        short y1 = (short)((y + h - 1) >> 2);
        if( x0 < 0 ) {
            x0 = 0;
        } else if( x0 > 31 ) {
            x0 = 31;
        }
        if( y0 < 0 ) {
            y0 = 0;
        } else if( y0 > 31 ) {
            y0 = 31;
        }
        if( x1 < 0 ) {
            x1 = 0;
        } else if( x1 > 31 ) {
            x1 = 31;
        }
        if( y1 < 0 ) {
            y1 = 0;
        } else if( y1 > 31 ) {
            y1 = 31;
        }
        for( short i = y0; i <= y1; i++ ) {
            for( short j = x0; j <= x1; j++ ) {
                // 0x7E keeps area bits 1-6 and clears bit 7. Every writer here keeps cells
                // non-negative, so areaAt's shift stays within 0-63.
                blockMap[i][j] &= (byte)0x7E;
                // Sets the collision bit and leaves the area bits as they are.
                blockMap[i][j] |= (byte)0x01;
            }
        }
    }
    /**
     *  方法：在碰撞体上标记位置为可穿越
     */
    public static final void clearRect( int x, int y, int w, int h ) {
        // Uses the same cell range and clamping as markRect, and the mask clears only the
        // collision bit and bit 7.
        short x0 = (short)(x >> 2);
        short y0 = (short)(y >> 2);
        short x1 = (short)((x + w - 1) >> 2);
        short y1 = (short)((y + h - 1) >> 2);
        if( x0 < 0 ) {
            x0 = 0;
        } else if( x0 > 31 ) {
            x0 = 31;
        }
        if( y0 < 0 ) {
            y0 = 0;
        } else if( y0 > 31 ) {
            y0 = 31;
        }
        if( x1 < 0 ) {
            x1 = 0;
        } else if( x1 > 31 ) {
            x1 = 31;
        }
        if( y1 < 0 ) {
            y1 = 0;
        } else if( y1 > 31 ) {
            y1 = 31;
        }
        for( short i = y0; i <= y1; i++ ) {
            for( short j = x0; j <= x1; j++ ) {
                blockMap[i][j] &= (byte)0x7E;
            }
        }
    }
    /**
     *  方法：在碰撞体上写入区域值 (0-62)，保留碰撞标记
     */
    public static final void setRect( int area, int x, int y, int w, int h ) {
        if( area < 0 || area > 62 ) {
            return;
        }
        short x0 = (short)(x >> 2);
        short y0 = (short)(y >> 2);
        // The end cell is (x + w) >> 2 with no -1, so x 0 with w 8 covers cells 0 to 2.
        short x1 = (short)((x + w) >> 2);
        short y1 = (short)((y + h) >> 2);
        // The area moves into bits 1-6, and the loop keeps each cell's collision bit before
        // merging it in.
        area <<= 1;
        if( x0 < 0 ) {
            x0 = 0;
        } else if( x0 > 31 ) {
            x0 = 31;
        }
        if( y0 < 0 ) {
            y0 = 0;
        } else if( y0 > 31 ) {
            y0 = 31;
        }
        if( x1 < 0 ) {
            x1 = 0;
        } else if( x1 > 31 ) {
            x1 = 31;
        }
        if( y1 < 0 ) {
            y1 = 0;
        } else if( y1 > 31 ) {
            y1 = 31;
        }
        for( short i = y0; i <= y1; i++ ) {
            for( short j = x0; j <= x1; j++ ) {
                blockMap[i][j] &= (byte)0x01;
                blockMap[i][j] |= area;
            }
        }
    }
    
    public static final int areaAt( int x, int y ){
        short x0 = (short)(x >> 2);
        short y0 = (short)(y >> 2);
        if( x0 < 0 || x0 > 31 || y0 < 0 || y0 > 31 ) {
            return 63;
        }
        // The unsigned shift drops the collision bit and leaves the area number.
        return blockMap[y0][x0] >>> 1;
    }
    
    /**
     * Points off the grid count as marked.
     */
    public static final boolean isMarked( int x, int y ){
        short x0 = (short)(x >> 2);
        short y0 = (short)(y >> 2);
        if( x0 < 0 || x0 > 31 || y0 < 0 || y0 > 31 ) {
            return true;
        }
        return ( blockMap[y0][x0] & 1 ) != 0;
    }
    
    /**
     *  方法：物体碰撞检测
     */
    public static final boolean isBlocked( int x, int y, int w, int h ) {
        // A cell counts only if the box covers 2 of its 4 pixels on that axis: x 6 starts at cell
        // 2, and with w 12 the end at 17 stops at cell 3.
        short x0 = (short)(x >> 2);
        if( (x & 3) >= 2 ) {
            x0++;
        }
        short y0 = (short)(y >> 2);
        if( (y & 3) >= 2 ) {
            y0++;
        }
        // An edge off the grid counts as blocked.
        if( x0 < 0 || x0 > 31 || y0 < 0 || y0 > 31 ) {
            return true;
        }
        int endX = x + w - 1;
        short x1 = (short)(endX >> 2);
        if( (endX & 3) <= 1 ) {
            x1--;
        }
        int endY = y + h - 1;
        short y1 = (short)(endY >> 2);
        if( (endY & 3) <= 1 ) {
            y1--;
        }
        if( x1 < 0 || x1 > 31 || y1 < 0 || y1 > 31 ) {
            return true;
        }
        // A box too narrow to cover half of any cell gives an empty range and is never blocked.
        for( short i = y0; i <= y1; i++ ) {
            for( short j = x0; j <= x1; j++ ) {
                if( (blockMap[i][j] & (byte)0x01) != 0 ) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Walks cells from the first point to the second in Bresenham fashion; the start cell is never
     * tested, the end cell is, and only the collision bit stops sight.
     */
    public static final boolean hasLineOfSight( int x0, int y0, int x1, int y1 ) {
        // convert coords
        x0 >>= 2;
        y0 >>= 2;
        x1 >>= 2;
        y1 >>= 2;
        if( x0 == x1 && y0 == y1 ) {
            return true;
        }

        int dx = x1 - x0;
        int dy = y1 - y0;
        int stepX = 1, stepY = 1;

        if( dy < 0 ) {
            dy = -dy;
            stepY = -1;
        }
        if( dx < 0 ) {
            dx = -dx;
            stepX = -1;
        }

        // Doubled deltas keep the error term an integer when half a step is subtracted.
        dy <<= 1;
        dx <<= 1;
        // The longer axis advances one cell each pass, and the shorter one advances when the error
        // term is not negative.
        if( dx > dy ) {
            int iError = dy - (dx >> 1);
            while( x0 != x1 ) {
                if( iError >= 0 ) {
                    y0 += stepY;
                    iError -= dx;
                }
                x0 += stepX;
                iError += dy;

                // check if blocked
                if( (blockMap[y0][x0] & (byte)0x01) != 0 ) {
                    return false;
                }
            }
        } else {
            int iError = dx - (dy >> 1);
            while( y0 != y1 ) {
                if( iError >= 0 ) {
                    x0 += stepX;
                    iError -= dy;
                }
                y0 += stepY;
                iError += dx;

                // check if blocked
                if( (blockMap[y0][x0] & (byte)0x01) != 0 ) {
                    return false;
                }
            }
        }
        return true;
    }
    
}
