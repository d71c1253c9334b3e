import javax.microedition.lcdui.Graphics;

/**
 * One half of the battle screen: the attacker on the left, the defender on the right. It shows
 * its unit from the state it was made in down to hp and figureCount, which are set after the blows.
 * A unit above 10 hp shows no more figures than its figure table has rows.
 */
public class BattlePanel {
    public BattlePanel(GameScreen game, Unit unit, boolean isAttacker) {
        this.game = game;
        this.unit = unit;
        this.isAttacker = isAttacker;
        this.shownHp = unit.hp;
        // Capped at the table's rows, since draw and figureX index unit.figures by figure.
        this.shownFigures = Math.min(unit.figureCount(), unit.figures.length);
        this.figure = new Sprite(game.getSprite(unit.owner, unit.kind));
        this.figure.mirrored = !isAttacker;
        // The attacker strikes by itself once the opening wipe is over.
        this.striking = isAttacker;
    }

    /**
     * Starts this side's strike.
     */
    public void startStrike() {
        this.striking = true;
        this.strikeTime = 0;
    }

    /**
     * One game tick: the figures step forward, the blow lands on the other side at 400 ms, and
     * the strike has been shown at 800 ms.
     */
    public void update() {
        // The figures' frame turns only on ticks where gameTicks is a multiple of 200, striking or
        // not.
        if (this.game.gameTicks % 200L == 0L) {
            this.figure.advance();
        }

        if (!this.striking || this.struck) {
            return;
        }

        this.strikeTime += 50;
        // strikeTime moves from 0 in steps of 50, so it equals 400 on exactly one tick and the
        // blow lands once; a step that does not divide 400 would skip it.
        if (this.strikeTime == 400) {
            this.other.takeBlow();
        } else if (this.strikeTime >= 800) {
            this.struck = true;
        }
    }

    public void drawAt(Graphics g, int x, int y) {
        // x and y are the half's place with the shake; left and top keep the shake alone.
        this.left = this.isAttacker ? x : x - GameText.centerX;
        this.top = y;
        // The clip keeps this half's background out of the other half.
        g.setClip(x, y, GameText.centerX, GameText.screenHeight);
        this.game.battleBackground.draw(g, x, y);
        g.setClip(0, 0, GameText.screenWidth, GameText.screenHeight);
    }

    public void drawInfo(Graphics g) {
        g.setFont(GameText.font);
        g.setColor(GameScreen.playerColors[this.unit.owner]);
        g.fillRect(this.left + this.halfX(), this.top, GameText.centerX - 1, GameText.font.getHeight() + 2);
        g.setColor(16777215);
        g.drawString(this.unit.label != null ? this.unit.label : GameText.text(63 + this.unit.kind), this.left + this.halfX() + 2, this.top + 1, Graphics.TOP | Graphics.LEFT);
        g.drawString(GameText.text(21) + " " + this.shownHp, this.left + this.halfX() + 2, this.top + GameText.screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
    }

    public void draw(Graphics g) {
        g.setClip(0, 0, GameText.screenWidth, GameText.screenHeight);
        // The figures lunge one pixel per 25 ms and come back: 200 ms gives 8, 400 gives 16, 600
        // gives 8 and 800 gives 0.
        int step = this.strikeTime <= 400 ? this.strikeTime / 25 : (800 - this.strikeTime) / 25;

        for (int index = 0; index < this.shownFigures; ++index) {
            this.figure.setPosition(this.left + this.figureX(index) + (this.isAttacker ? step : -step), this.top + this.unit.figures[index][1]);
            this.figure.draw(g, 0, 0);
        }
    }

    /**
     * The other side's blow: the shown hp and figures drop to their final values, and each fallen
     * figure gives up its soul.
     */
    private void takeBlow() {
        // Capped the same way as shownFigures, so figures from remaining up to shownFigures are
        // the fallen ones.
        int remaining = Math.min(this.figureCount, this.unit.figures.length);
        for (int index = remaining; index < this.shownFigures; ++index) {
            this.game.overlaySprites.addElement(this.effect(this.game.soulSprite, index, -2, 3));
        }

        for (int index = 0; index < remaining; ++index) {
            this.game.overlaySprites.addElement(this.effect(this.game.redSparkSprite, index, 0, 1));
        }

        this.shownHp = this.hp;
        this.shownFigures = remaining;
        this.game.startShake(300);
        GameText.playSound(-1, 1);
    }

    private Sprite effect(Sprite source, int index, int dy, int count) {
        Sprite sprite = Sprite.derive(source, 0, dy, count, 100, (byte) 0);
        sprite.setPosition(this.figureX(index), this.unit.figures[index][1]);
        return sprite;
    }

    private int halfX() {
        return this.isAttacker ? 0 : GameText.centerX;
    }

    private int figureX(int index) {
        // The defender's figures are mirrored across the screen: with centerX 120, a table x of 10
        // and a 16-pixel figure, it stands at 240 - 10 - 16 = 214.
        return this.isAttacker ? this.unit.figures[index][0] : GameText.centerX * 2 - this.unit.figures[index][0] - this.figure.width();
    }

    public BattlePanel other;
    public byte hp;
    public byte figureCount;
    public boolean struck;
    public boolean striking;
    private GameScreen game;
    private Unit unit;
    private boolean isAttacker;
    private Sprite figure;
    private int shownHp;
    private int shownFigures;
    private int strikeTime;
    private int left;
    private int top;
}
