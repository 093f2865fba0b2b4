/*
 * Runs a maze chase game on a 10 by 9 cell board, where a player and four ghosts move in pixel
 * steps and can only turn near a cell's top-left corner. The cell bits there decide which ways are
 * open. A caller drives it by calling update once per tick, which counts down power, moves the
 * player, moves the ghosts and checks for a cleared board, in that order. setNextDirection queues
 * input, and the canvas draws from the getters. The cells array is shared state: the player clears
 * pellet bits from it, and checkLevelState reloads it from the second level table.
 */
package org.zalrelin.midp.spruceman;

import java.util.Random;

class MazeGame {
    private final int BOARD_COLUMNS = 10;
    private final int BOARD_ROWS = 9;
    private final int GHOST_SIZE = 12;
    private final int DEFAULT_POWER_DURATION = 120;
    private final int INITIAL_LIVES = 2;
    private int cellSize;
    private int boardWidth;
    private int boardHeight;
    // Cell bits: 1 left wall, 2 top wall, 4 right wall, 8 bottom wall, 16 pellet, 32 power pellet
    private int[] cells;
    /**
     * Row-major layout with ten values per row, using the same bits as cells; it is copied into
     * cells on every full reset.
     */
    final short firstLevelCells[] = new short[]{
        35, 26, 18, 26, 18, 18, 26, 18, 26, 38,
        17, 22, 25, 18, 24, 24, 18, 28, 19, 20,
        25, 16, 18, 24, 18, 2, 24, 18, 16, 28,
        19, 28, 17, 18, 24, 24, 18, 20, 25, 22,
        17, 18, 16, 28, 19, 22, 25, 16, 18, 20,
        21, 25, 16, 18, 24, 16, 18, 16, 28, 21,
        17, 18, 24, 24, 18, 0, 24, 24, 18, 20,
        17, 24, 22, 19, 16, 16, 22, 19, 24, 20,
        41, 26, 24, 24, 24, 24, 24, 24, 26, 44};
    final short secondLevelCells[] = new short[]{
        19, 26, 26, 18, 22, 19, 18, 26, 26, 22,
        25, 18, 34, 24, 16, 16, 24, 34, 18, 28,
        19, 24, 24, 18, 24, 0, 26, 24, 16, 22,
        17, 18, 18, 24, 18, 16, 26, 18, 16, 20,
        17, 24, 16, 18, 16, 24, 18, 16, 24, 20,
        25, 18, 16, 24, 24, 18, 16, 24, 18, 28,
        19, 24, 16, 18, 18, 0, 16, 18, 24, 22,
        17, 18, 24, 20, 25, 16, 24, 16, 18, 20,
        41, 24, 26, 24, 26, 28, 27, 24, 24, 44};
    private int lastDirX;
    private int lastDirY;
    private int playerX;
    private int playerY;
    private int score;
    private int dirX;
    private int dirY;
    private int nextDirX;
    private int nextDirY;
    private int playerSpeed;
    /**
     * Pool that each ghost's speed is drawn from at random. cellSize / 8 appears three times, so
     * it is the most likely pick.
     */
    private int[] ghostSpeedChoices;
    /**
     * Sized for twelve ghosts, but only the first ghostCount entries are moved or reported.
     */
    private int[] ghostX;
    private int[] ghostY;
    private int[] ghostDirX;
    private int[] ghostDirY;
    private int[] ghostSpeed;
    /**
     * Scratch lists built per ghost in moveGhosts; at most four open directions can be found.
     */
    private int[] candidateDirX;
    private int[] candidateDirY;
    private int ghostCount;
    private boolean powered = false;
    private int powerTimer;
    private int powerDurationTicks;
    private boolean caught = false;
    private int lives;
    private int level;
    /**
     * Ticks left before animateMouth flips mouthPhase.
     */
    private int mouthCounter = 2;
    private int mouthPhase = 0;
    MazeCanvas canvas;
    private int width;
    private int height;

    public MazeGame(MazeCanvas canvas, int width, int height) {
        this.canvas = canvas;
        this.width = width;
        this.height = height;
        // Cell size comes from the smaller screen side divided by ten. For example, 176x208 gives
        // cellSize 17, a 170x153 board, player speed 4 and ghost speeds 2, 1, 3, 4, 2, 2.
        if (width < height) {
            cellSize = width / BOARD_COLUMNS;
        } else cellSize = height / BOARD_COLUMNS;
        boardWidth = BOARD_COLUMNS * cellSize;
        boardHeight = BOARD_ROWS * cellSize;
        cells = new int[BOARD_ROWS * BOARD_COLUMNS];
        lastDirX = -1;
        lastDirY = 0;
        playerSpeed = cellSize / 4;
        ghostSpeedChoices = new int[6];
        ghostSpeedChoices[0] = cellSize / 8;
        ghostSpeedChoices[1] = cellSize / 10;
        ghostSpeedChoices[2] = cellSize / 5;
        ghostSpeedChoices[3] = cellSize / 4;
        ghostSpeedChoices[4] = cellSize / 8;
        ghostSpeedChoices[5] = cellSize / 8;
        ghostX = new int[12];
        ghostY = new int[12];
        ghostDirX = new int[12];
        ghostDirY = new int[12];
        ghostSpeed = new int[12];
        candidateDirX = new int[4];
        candidateDirY = new int[4];
        lives = INITIAL_LIVES;
        resetCells();
    }

    /**
     * Full game restart: loads the first level and zeroes the score, but leaves lives unchanged.
     */
    public void resetCells() {
        for (int i = 0; i < BOARD_ROWS * BOARD_COLUMNS; i++) {
            cells[i] = firstLevelCells[i];
        }
        score = 0;
        level = 1;
        resetActors();
    }

    public void resetActors() {
        // Alternates sign so ghosts start moving right, left, right, left from the same cell.
        int dir = 1;
        Random random = new Random();
        playerX = 5 * cellSize;
        playerY = 6 * cellSize;
        nextDirX = -1;
        nextDirY = 0;
        lastDirX = -1;
        lastDirY = 0;
        dirX = -1;
        dirY = 0;
        powered = false;
        powerDurationTicks = DEFAULT_POWER_DURATION;
        caught = false;
        ghostCount = 4;
        for (int i = 0; i < ghostCount; i++) {
            ghostX[i] = 5 * cellSize;
            ghostY[i] = 2 * cellSize;
            ghostDirX[i] = dir;
            dir = -dir;
            ghostDirY[i] = 0;
            ghostSpeed[i] = ghostSpeedChoices[Math.abs(random.nextInt()) % ghostSpeedChoices.length];
        }
    }

    /**
     * Flips mouthPhase on every second call.
     */
    public void animateMouth() {
        mouthCounter--;
        if (mouthCounter <= 0) {
            mouthPhase = 1 - mouthPhase;
            mouthCounter = 2;
        }
    }

    /**
     * A caught tick does no movement and spends the whole tick on loseLife.
     */
    public void update() {
        if (!caught) {
            updatePowerTimer();
            movePlayer();
            moveGhosts();
            checkLevelState();
            return;
        }
        loseLife();
    }

    /**
     * Runs every tick even when not powered; only a power pellet sets powerTimer back up.
     */
    public void updatePowerTimer() {
        powerTimer--;
        if (powerTimer <= 0) powered = false;
    }

    public void movePlayer() {
        int cell;
        int cellX;
        int cellY;
        int bits;
        // A full reversal is taken at once, even mid-cell, because the path just travelled is
        // known to be open.
        if (nextDirX == -dirX && nextDirY == -dirY) {
            dirX = nextDirX;
            dirY = nextDirY;
            lastDirX = dirX;
            lastDirY = dirY;
        }
        int offsetX = playerX % cellSize;
        int offsetY = playerY % cellSize;
        // True only within one step of the cell's top-left corner. With cellSize 17 and speed 4, x
        // = 68 is aligned (offset 0) but x = 72 is not (offset 4).
        if (offsetX < playerSpeed && offsetY < playerSpeed) {
            cellX = playerX / cellSize;
            cellY = playerY / cellSize;
            cell = cellX + BOARD_COLUMNS * cellY;
            bits = cells[cell];
            if ((bits & 16) != 0) {
                // Masking with 15 keeps only the four wall bits, removing the pellet.
                cells[cell] = bits & 15;
                score++;
                canvas.erasePellet(cell);
            }
            if ((bits & 32) != 0) {
                powered = true;
                powerTimer = powerDurationTicks;
                // Uses the bits read before the pellet check, so both pellet bits end up cleared.
                cells[cell] = bits & 15;
                score += 5;
                canvas.eraseBlock(cell);
            }
            // A queued direction is adopted only if it is not zero and the current cell has no
            // wall on that side. Otherwise the player keeps its old heading.
            if (!(nextDirX == 0 && nextDirY == 0
                    || nextDirX == -1 && nextDirY == 0 && (bits & 1) != 0
                    || nextDirX == 1 && nextDirY == 0 && (bits & 4) != 0
                    || nextDirX == 0 && nextDirY == -1 && (bits & 2) != 0
                    || nextDirX == 0 && nextDirY == 1 && (bits & 8) != 0)) {
                dirX = nextDirX;
                dirY = nextDirY;
                lastDirX = dirX;
                lastDirY = dirY;
            }
            // A wall ahead stops the player; it stays still until a queued direction points
            // through an open side.
            if (dirX == -1 && dirY == 0 && (bits & 1) != 0
                    || dirX == 1 && dirY == 0 && (bits & 4) != 0
                    || dirX == 0 && dirY == -1 && (bits & 2) != 0
                    || dirX == 0 && dirY == 1 && (bits & 8) != 0) {
                dirX = 0;
                dirY = 0;
            }
        }
        playerX += playerSpeed * dirX;
        playerY += playerSpeed * dirY;
    }

    public void moveGhosts() {
        int dirCount = 0;
        Random random = new Random();
        for (int i = 0; i < ghostCount; i++) {
            int speed = ghostSpeed[i];
            int remainderX = ghostX[i] % cellSize;
            int remainderY = ghostY[i] % cellSize;
            // Same corner test as the player, but using this ghost's own speed.
            if (remainderX < speed && remainderY < speed) {
                int cellX = ghostX[i] / cellSize;
                int cellY = ghostY[i] / cellSize;
                int cell = cellX + BOARD_COLUMNS * cellY;
                dirCount = 0;
                // Each open side that is not a reversal becomes a candidate, in the order left,
                // up, right, down. For example, a ghost heading right through a cell walled top
                // and bottom gets only "right".
                if ((cells[cell] & 1) == 0) {
                    if (ghostDirX[i] != 1) {
                        candidateDirX[dirCount] = -1;
                        candidateDirY[dirCount] = 0;
                        dirCount++;
                    }
                }
                if ((cells[cell] & 2) == 0) {
                    if (ghostDirY[i] != 1) {
                        candidateDirX[dirCount] = 0;
                        candidateDirY[dirCount] = -1;
                        dirCount++;
                    }
                }
                if ((cells[cell] & 4) == 0) {
                    if (ghostDirX[i] != -1) {
                        candidateDirX[dirCount] = 1;
                        candidateDirY[dirCount] = 0;
                        dirCount++;
                    }
                }
                if ((cells[cell] & 8) == 0) {
                    if (ghostDirY[i] != -1) {
                        candidateDirX[dirCount] = 0;
                        candidateDirY[dirCount] = 1;
                        dirCount++;
                    }
                }
                // At a dead end the ghost turns back; a cell walled on all four sides stops it.
                if (dirCount == 0) {
                    if ((cells[cell] & 15) == 15) {
                        ghostDirX[i] = 0;
                        ghostDirY[i] = 0;
                    } else {
                        ghostDirX[i] = -ghostDirX[i];
                        ghostDirY[i] = -ghostDirY[i];
                    }
                } else {
                    // Picks uniformly among the candidates; the result is already below dirCount,
                    // which is at most four.
                    int choice = Math.abs(random.nextInt()) % dirCount;
                    if (choice > 3) choice = 3;
                    ghostDirX[i] = candidateDirX[choice];
                    ghostDirY[i] = candidateDirY[choice];
                }
            }
            ghostX[i] = ghostX[i] + ghostDirX[i] * ghostSpeed[i];
            ghostY[i] = ghostY[i] + ghostDirY[i] * ghostSpeed[i];
            // Overlap is a box GHOST_SIZE pixels either side of the ghost on both axes,
            // independent of cellSize.
            if (playerX > ghostX[i] - GHOST_SIZE && playerX < ghostX[i] + GHOST_SIZE && playerY > ghostY[i] - GHOST_SIZE && playerY < ghostY[i] + GHOST_SIZE) {
                // While powered, touching a ghost scores 10 and sends it back to its start cell at
                // column 5, row 2.
                if (powered) {
                    score += 10;
                    ghostX[i] = 5 * cellSize;
                    ghostY[i] = 2 * cellSize;
                } else caught = true;
            }
        }
    }

    public void checkLevelState() {
        boolean hasPellet = false;
        for (int i = 0; i < BOARD_ROWS * BOARD_COLUMNS; i++) {
            // 48 is 16 | 32, so either kind of pellet keeps the level going.
            if ((cells[i] & 48) != 0) hasPellet = true;
        }
        if (!hasPellet) {
            // Clearing level one adds 50, pauses the calling thread for a second, loads the second
            // maze and restarts the actors.
            if (level == 1) {
                score += 50;
                canvas.drawScore();
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                }

                for (int i = 0; i < BOARD_ROWS * BOARD_COLUMNS; i++) {
                    cells[i] = secondLevelCells[i];
                }
                canvas.drawMaze();
                level = 2;
                resetActors();
                return;
            }
            if (level != 2) {
                return;
            }
            // Clearing level two converts each remaining life into 50 points and ends the game by
            // zeroing lives.
            score += 50 * lives;
            lives = 0;
            canvas.drawScore();
            canvas.drawMessage(scramble(""));
        }
    }


    public void loseLife() {
        // Starting from 2 lives, the third catch takes lives to -1, which ends the game instead of
        // resetting actors.
        lives--;
        if (lives < 0) {
            lives = 0;
            canvas.drawMessage(scramble(""));
        } else resetActors();
    }

    public void setNextDirection(int dx, int dy) {
        nextDirX = dx;
        nextDirY = dy;
    }

    public int getBoardWidth() {
        return boardWidth;
    }

    public int getBoardHeight() {
        return boardHeight;
    }

    public int getCellSize() {
        return cellSize;
    }

    /**
     * Returns the live array, so the canvas sees pellet removal and level reloads without further
     * calls.
     */
    public int[] getCells() {
        return cells;
    }

    public int getScore() {
        return score;
    }

    public int getLives() {
        return lives;
    }

    public int getLastDirX() {
        return lastDirX;
    }

    public int getLastDirY() {
        return lastDirY;
    }

    public int getMouthPhase() {
        return mouthPhase;
    }

    public int getPlayerLeft() {
        // Shifts the drawing position inward by a fifth of a cell, for example 3 pixels when
        // cellSize is 17.
        return playerX + cellSize / 5;
    }

    public int getPlayerTop() {
        return playerY + cellSize / 5;
    }

    public boolean isPowered() {
        return powered;
    }

    /**
     * Live arrays whose valid length is given by getGhostCount.
     */
    public int[] getGhostX() {
        return ghostX;
    }

    public int[] getGhostY() {
        return ghostY;
    }

    public int getGhostCount() {
        return ghostCount;
    }

    // XOR-decodes an embedded string with a five-character repeating key
    private static String scramble(String text) {
        char[] chars = text.toCharArray();
        int length = chars.length;
        int i = 0;
        while (i < length) {
            // Because XOR is its own inverse, applying this to its own output restores the input;
            // each character's key depends only on its index mod 5.
            chars[i] = (char) (chars[i] ^ (switch (i % 5) {
                case 0 -> 113;
                case 1 -> 41;
                case 2 -> 92;
                case 3 -> 102;
                default -> 71;
            }));
            i++;
        }
        return new String(chars);
    }
}
