package game;

/*
 *   display special effect
 */
public class Spark {
    byte alive;
    /** owner index */
    short ownerId,
    /** spark position */
	            x,y,
    /** animation phase  */
			phase;
    /** display life, 65535 : endless  */
    int lifeLeft;
    /** 255 : inactive  */
    short active;
    boolean flipped;
	    
    public void update() {
        if( active == 255 ) {
            return;
        }
        int vX = x - GameCanvas.viewX - 5;
        int vY = y - GameCanvas.viewY - 4;
        GameCanvas.drawSprite(12, phase >> 1 & 1, vX, vY, 16, 12, true);
        // lifeLeft 65535 never counts down. Otherwise the count pauses on frames where this
        // spark's owner is GameData.selectedShot and phase bit 2 is set.
        if( lifeLeft != 65535 && ( GameData.selectedShot != ownerId || (phase >> 2 & 1) == 0 ) ) {
            if( GameData.selectedShot == ownerId && (phase >> 2 & 1) != 0 ) {
                flipped = false;
            } else {
                flipped = true;
            }
            // Expiry repeats on every call, since lifeLeft stays at 0.
            if( lifeLeft == 0 ) {
                GameData.gameOver = true;
                GameData.endingType = 0;
            } else {
                lifeLeft--;
            }
        }
        phase++;
    }
	
}
