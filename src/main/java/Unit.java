import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Unit
extends Sprite {
  public static GameScreen game;
  public String label;
  public short rank;
  public short xp;
  public short abilities;
  public int[][] stats;
  public short targetX;
  public short targetY;
  public Vector path = null;
  public short pathStep;
  public long lastActionTime;
  public byte kind;
  public byte owner;
  public short col;
  public short row;
  public short hp;
  public byte mode;
  public byte flags;
  public short moveMod;
  public short attackMod;
  public short defenseMod;
  public boolean animating = false;
  public boolean facingLeft = true;
  public int animDuration;
  public long animStartTime;
  public int lastTurn;
  public static final byte[] moveRanges = new byte[]{4, 4, 6, 4, 4, 5, 4, 3, 7, 4, 4};
  public static final byte[] attackPower = new byte[]{5, 5, 5, 4, 3, 6, 6, 7, 8, 5, 5};
  public static final byte[] defensePower = new byte[]{1, 1, 2, 1, 2, 2, 4, 2, 3, 3, 1};
  public static final byte[] maxRange = new byte[]{1, 2, 1, 1, 1, 1, 1, 4, 1, 1, 1};
  public static final byte[] minRange = new byte[]{1, 1, 1, 1, 1, 1, 1, 2, 1, 1, 1};
  public static final int[][][] statTables = new int[][][]{{{32, 55}, {32, 83}, {10, 67}, {10, 98}, {10, 38}}, {{32, 55}, {32, 83}, {10, 67}, {10, 98}, {10, 38}}, {{32, 55}, {32, 83}, {10, 67}, {10, 98}, {10, 38}}, {{32, 55}, {32, 83}, {10, 67}, {10, 98}, {10, 38}}, {{32, 70}, {10, 50}, {10, 90}}, {{18, 70}, {3, 40}, {3, 100}}, {{32, 65}, {10, 40}, {10, 85}}, {{5, 40}, {5, 75}}, {{22, 65}, {2, 40}, {2, 90}}, {{5, 58}}, {{32, 55}, {32, 83}, {10, 67}, {10, 98}, {10, 38}}};
  public static final short[] unitCosts = new short[]{150, 250, 300, 400, 500, 600, 600, 700, 1000, -1, -1};
  public static final short[] abilityFlags = new short[]{8, 64, 2, 32, 256, 128, 0, 512, 1, 28, 0};

  private Unit(byte by, byte by2, int n, int n2) {
    super(game.getSprite(by2, by));
    this.mode = 0;
    this.col = (short)n;
    this.row = (short)n2;
    super.x = (short)(n * 24);
    super.y = (short)(n2 * 24);
    this.setPosition(n * 24, n2 * 24);
    // The unit joins game.units before create sets its type, side and health.
    game.units.addElement(this);
  }

  public void setTimer(int n) {
    this.animating = true;
    this.animStartTime = game.gameTicks;
    this.animDuration = n;
  }

  public static Unit create(byte by, byte by2, int n, int n2) {
    Unit unit = new Unit(by, by2, n, n2);
    unit.kind = by;
    unit.owner = by2;
    unit.hp = 10;
    unit.abilities = abilityFlags[by];
    unit.stats = statTables[by];
    return unit;
  }

  public int engage(Unit unit) {
    int n = attackPower[this.kind] + this.attackMod;
    if (this.hasAbility((short)64) && unit.hasAbility((short)1)) {
      n += 2;
    }
    if (this.kind == 4 && unit.kind == 10) {
      n += 3;
    }
    // nextInt() % 20 lies in -19..19, and rank shifts it upward. A roll of 16 or more adds 1 and
    // 19 or more adds 2, with matching penalties for low rolls.
    int n2 = GameText.random.nextInt() % 20 + (int)this.rank;
    if (n2 >= 19) {
      n += 2;
    } else if (n2 >= 16) {
      ++n;
    } else if (n2 <= -19) {
      n -= 2;
    } else if (n2 <= -16) {
      --n;
    }
    int n3 = defensePower[unit.kind] + unit.defenseMod;
    n2 = GameText.random.nextInt() % 20 + (int)unit.rank;
    if (n2 >= 19) {
      n3 += 2;
    } else if (n2 >= 16) {
      ++n3;
    } else if (n2 <= -19) {
      n3 -= 2;
    } else if (n2 <= -16) {
      --n3;
    }
    // Damage is attack minus two thirds of defence plus the tile's cost for the target, scaled by
    // attacker health out of 10. Example: attack 5, defence 1, tile cost 1 gives 5 - (2*2/3 = 1) =
    // 4 at full health, or 4*5/10 = 2 at health 5. The result is kept between 0 and the target's
    // remaining health.
    int n4 = (n - (n3 + game.moveCostFor(game.terrainAt(unit.col, unit.row), unit)) * 2 / 3) * (int)this.hp / 10;
    if (n4 > unit.hp) {
      n4 = unit.hp;
    }
    if (n4 < 0) {
      n4 = 0;
    }
    unit.hp = (short)(unit.hp - n4);
    this.xp += (short)((attackPower[unit.kind] + defensePower[unit.kind]) * n4);
    return n4;
  }

  public boolean canStrike() {
    // Rank-ups need 75, 150, then 300 experience, and rank stops at 3.
    if (this.rank < 3 && this.xp >= 75 << this.rank) {
      this.xp = 0;
      ++this.rank;
      return true;
    }
    return false;
  }

  public boolean canBeHitBy(Unit unit, int n, int n2) {
    return this.hp > 0 && Math.abs(this.col - n) + Math.abs(this.row - n2) == 1 && minRange[this.kind] == 1;
  }

  public void takeHit(byte by) {
    this.flags = (byte)(this.flags | by);
    this.reset();
  }

  public void deactivate(byte by) {
    this.flags = (byte)(this.flags & ~ by);
    this.reset();
  }

  /**
   * Modifiers are rebuilt from the flags on every change, so repeated add or remove calls cannot
   * stack.
   */
  public void reset() {
    this.moveMod = 0;
    this.attackMod = 0;
    this.defenseMod = 0;
    if ((this.flags & 1) != 0) {
      --this.moveMod;
      --this.attackMod;
      --this.defenseMod;
    }
    if ((this.flags & 2) != 0) {
      ++this.attackMod;
    }
  }

  public void undoMove(int n, int n2) {
    this.col = (short)n;
    this.row = (short)n2;
    super.x = (short)(n * 24);
    super.y = (short)(n2 * 24);
  }

  public int strength() {
    // Health is split into stats.length segments and a partial segment is rounded up. Example: 3
    // rows gives 10/3 = 3 per segment, and health 7 gives 2 + 1 = 3 segments.
    int n = 10 / this.stats.length;
    int n2 = this.hp / n;
    if (this.hp != 10 && this.hp % n > 0) {
      ++n2;
    }
    return n2;
  }

  public int damageAt(int n, int n2) {
    return ((int)this.rank + attackPower[this.kind] + defensePower[this.kind] + game.moveCostFor(game.terrainAt(n, n2), this)) * this.hp;
  }

  public void markRangeFrom(byte[][] arrby, int n, int n2) {
    byte by = minRange[this.kind];
    byte by2 = maxRange[this.kind];
    int n3 = n - by2;
    if (n3 < 0) {
      n3 = 0;
    }
    int n4 = n2 - by2;
    if (n4 < 0) {
      n4 = 0;
    }
    int n5 = n + by2;
    if (n5 >= game.mapWidth) {
      n5 = game.mapWidth - 1;
    }
    int n6 = n2 + by2;
    if (n6 >= game.mapHeight) {
      n6 = game.mapHeight - 1;
    }
    for (int i = n3; i <= n5; ++i) {
      for (int j = n4; j <= n6; ++j) {
        int n7 = Math.abs(i - n) + Math.abs(j - n2);
        // Cells with a movement value are left alone, so Byte.MAX_VALUE marks only tiles that can
        // be attacked but not entered.
        if (n7 < by || n7 > by2 || arrby[i][j] > 0) continue;
        arrby[i][j] = Byte.MAX_VALUE;
      }
    }
  }

  public void markRange(byte[][] arrby) {
    // Units with ability 512 can attack only from their current tile.
    if (this.hasAbility((short)512)) {
      this.markRangeFrom(arrby, this.col, this.row);
      return;
    }
    this.markTargets(arrby);
    for (int i = 0; i < game.mapWidth; ++i) {
      for (int j = 0; j < game.mapHeight; ++j) {
        // Positive cells other than Byte.MAX_VALUE are tiles the unit can move to. Attack range is
        // added from each of them.
        if (arrby[i][j] <= 0 || arrby[i][j] == Byte.MAX_VALUE) continue;
        this.markRangeFrom(arrby, i, j);
      }
    }
  }

  public Unit[] targetsAt(int n, int n2, byte by) {
    return this.targetsAt(n, n2, minRange[this.kind], maxRange[this.kind], by);
  }

  // by: 0 = enemy units, 1 = units of kind 1 on the tile, 2 = allied units
  public Unit[] targetsAt(int n, int n2, int n3, int n4, byte by) {
    Vector<Unit> vector = new Vector<Unit>();
    int n5 = n - n4;
    int n6 = n2 - n4;
    int n7 = n + n4;
    int n8 = n2 + n4;
    for (int i = n5; i <= n7; ++i) {
      for (int j = n6; j <= n8; ++j) {
        int n9 = Math.abs(i - n) + Math.abs(j - n2);
        if (n9 < n3 || n9 > n4) continue;
        if (by == 0) {
          Unit unit = game.findUnitAt(i, j, (byte)0);
          if (unit == null || unit.owner == this.owner) continue;
          vector.addElement(unit);
          continue;
        }
        if (by == 1) {
          Unit unit = game.findUnitAt(i, j, (byte)1);
          if (unit == null) continue;
          vector.addElement(unit);
          continue;
        }
        if (by != 2) continue;
        Unit unit = game.findUnitAt(i, j, (byte)0);
        if (unit == null || unit.owner != this.owner) continue;
        vector.addElement(unit);
      }
    }
    Unit[] arrunit = new Unit[vector.size()];
    vector.copyInto((Object[])arrunit);
    return arrunit;
  }

  public void moveTo(int n, int n2) {
    this.targetX = (short)(n * 24);
    this.targetY = (short)(n2 * 24);
    this.path = this.pathTo(this.col, this.row, n, n2);
    this.pathStep = 0;
    this.mode = 1;
  }

  // Walks back from the target along the highest remaining movement values.
  public Vector pathTo(int n, int n2, int n3, int n4) {
    Vector vector = null;
    short[] arrs = new short[]{(short)n3, (short)n4};
    if (n == n3 && n2 == n4) {
      Vector vector2 = new Vector();
      vector2.addElement(arrs);
      return vector2;
    }
    byte by = 0;
    byte by2 = 0;
    byte by3 = 0;
    byte by4 = 0;
    if (n4 > 0) {
      by = game.moveMap[n3][n4 - 1];
    }
    if (n4 < game.mapHeight - 1) {
      by2 = game.moveMap[n3][n4 + 1];
    }
    if (n3 > 0) {
      by3 = game.moveMap[n3 - 1][n4];
    }
    if (n3 < game.mapWidth - 1) {
      by4 = game.moveMap[n3 + 1][n4];
    }
    byte by5 = (byte)Math.max(Math.max(by, by2), Math.max(by3, by4));
    // Ties are broken in the order up, down, left, right. The path starts at (n, n2) and ends at
    // the target, one entry per tile. It relies on moveMap holding the highest values nearest the
    // unit.
    if (by5 == by) {
      vector = this.pathTo(n, n2, n3, n4 - 1);
    } else if (by5 == by2) {
      vector = this.pathTo(n, n2, n3, n4 + 1);
    } else if (by5 == by3) {
      vector = this.pathTo(n, n2, n3 - 1, n4);
    } else if (by5 == by4) {
      vector = this.pathTo(n, n2, n3 + 1, n4);
    }
    vector.addElement(arrs);
    return vector;
  }

  public void markTargets(byte[][] arrby) {
    this.spreadMovement(arrby, this.col, this.row, (int)moveRanges[this.kind] + this.moveMod, -1);
  }

  // n4 is the direction the spread came from, so it is not walked back into.
  public void spreadMovement(byte[][] arrby, int n, int n2, int n3, int n4) {
    int n5;
    // A tile is only revisited when reached with more points left than it already holds, which is
    // what ends the recursion. Each tile stores its remaining movement points.
    if (n3 <= arrby[n][n2]) {
      return;
    }
    arrby[n][n2] = (byte)n3;
    // Direction codes are 1 up, 2 down, 4 left and 8 right. Each call passes the opposite code so
    // the next step does not walk straight back.
    if (n4 != 1 && (n5 = n3 - this.movementCost(n, n2 - 1)) >= 0) {
      this.spreadMovement(arrby, n, n2 - 1, n5, 2);
    }
    if (n4 != 2 && (n5 = n3 - this.movementCost(n, n2 + 1)) >= 0) {
      this.spreadMovement(arrby, n, n2 + 1, n5, 1);
    }
    if (n4 != 4 && (n5 = n3 - this.movementCost(n - 1, n2)) >= 0) {
      this.spreadMovement(arrby, n - 1, n2, n5, 8);
    }
    if (n4 != 8 && (n5 = n3 - this.movementCost(n + 1, n2)) >= 0) {
      this.spreadMovement(arrby, n + 1, n2, n5, 4);
    }
  }

  public int movementCost(int n, int n2) {
    // Off-map tiles cost 10000 and enemy-held tiles cost 1000. Both exceed any allowance, so
    // spreading stops there.
    if (n < 0 || n2 < 0 || n >= game.mapWidth || n2 >= game.mapHeight) {
      return 10000;
    }
    Unit unit = game.findUnitAt(n, n2, (byte)0);
    if (unit != null && unit.owner != this.owner) {
      return 1000;
    }
    byte by = game.terrainAt(n, n2);
    // This check comes after the enemy test, so enemies still block units with ability 1.
    if (this.hasAbility((short)1)) {
      return 1;
    }
    if (this.hasAbility((short)2)) {
      if (by == 5) {
        return 1;
      }
      return GameScreen.terrainKinds[by] * 2;
    }
    return GameScreen.terrainKinds[by];
  }

  public void update() {
    if (this.animating) {
      // The facing flips every update until the duration ends, which paint turns into a 2 px
      // shake.
      if (game.gameTicks - this.animStartTime >= (long)this.animDuration) {
        this.animating = false;
      } else {
        this.facingLeft = !this.facingLeft;
      }
    }
    if (this.mode == 1) {
      if (this.pathStep >= this.path.size()) {
        this.mode = 0;
        // The grid position is taken from the final pixel position, not from the target fields.
        this.col = (short)(super.x / 24);
        this.row = (short)(super.y / 24);
        this.path = null;
        this.pathStep = 0;
        game.onUnitDone(this);
      } else {
        short[] arrs = (short[])this.path.elementAt(this.pathStep);
        int n = arrs[0] * 24;
        int n2 = arrs[1] * 24;
        // The unit moves 6 px per update, horizontal first, so each 24 px tile takes 4 updates.
        if (n < super.x) {
          super.x -= 6;
        } else if (n > super.x) {
          super.x += 6;
        } else if (n2 < super.y) {
          super.y -= 6;
        } else if (n2 > super.y) {
          super.y += 6;
        }
        // The step advances only when the sprite sits exactly on a tile corner. The first entry is
        // the start tile, so it is passed at once.
        if (super.x % 24 == 0 && super.y % 24 == 0) {
          ++this.pathStep;
        }
      }
      super.setPosition(super.x, super.y);
    } else if (game.gameTicks - this.lastActionTime >= 200L) {
      this.advance();
      this.lastActionTime = game.gameTicks;
    }
  }

  public boolean hasAbility(short s) {
    if ((this.abilities & s) != 0) {
      return true;
    }
    return false;
  }

  public void finishTurn() {
    this.mode = 2;
    Unit unit = game.findUnitAt(this.col, this.row, (byte)1);
    if (unit != null) {
      game.units.removeElement(unit);
    }
    int n = game.units.size();
    // Status 2 is cleared from the whole side before being reapplied, so boosts from earlier
    // positions do not remain.
    for (int i = 0; i < n; ++i) {
      Unit unit2 = (Unit)game.units.elementAt(i);
      if (unit2.owner != this.owner) continue;
      unit2.deactivate((byte)2);
    }
    n = game.units.size();
    for (int j = 0; j < n; ++j) {
      Unit unit3 = (Unit)game.units.elementAt(j);
      if (unit3.owner != this.owner || !unit3.hasAbility((short)256)) continue;
      // The range starts at 1, so a unit with ability 256 never boosts itself.
      Unit[] arrunit = unit3.targetsAt(unit3.col, unit3.row, 1, 2, (byte)2);
      for (int k = 0; k < arrunit.length; ++k) {
        arrunit[k].takeHit((byte)2);
        game.addSprite(game.sparkSprite, arrunit[k].x, arrunit[k].y, 0, 0, 1, 50);
      }
    }
    game.lastMovedUnit = this;
  }

  public static byte[] getPurchasableTypes() {
    byte[] arrby = new byte[11];
    int n = 0;
    // The bound is inclusive. Types with a cost of 0 or less cannot be bought.
    for (byte by = 0; by <= game.unitLimit; by = (byte)(by + 1)) {
      if (unitCosts[by] <= 0) continue;
      arrby[n++] = by;
    }
    byte[] arrby2 = new byte[n];
    System.arraycopy(arrby, 0, arrby2, 0, n);
    return arrby2;
  }

  public void draw(Graphics graphics, int n, int n2) {
    if (this.animating) {
      int n3;
      int n4 = this.facingLeft ? -2 : 2;
      n3 = GameText.random.nextInt() % 1 + n2;
      super.draw(graphics, n + n4, n3);
    } else {
      super.draw(graphics, n, n2);
    }
  }

  public void drawOverlay(Graphics graphics, int n, int n2) {
    int n3 = super.x + n;
    int n4 = super.y + n2;
    // State 3 draws nothing, state 2 shows "E", and health appears only below 10.
    if (this.mode == 3) {
      return;
    }
    if (this.mode == 2) {
      GameText.drawText(graphics, "E", n3 + this.width() - 7, n4 + this.height() - 5, 0);
    }
    if (this.hp < 10) {
      GameText.drawText(graphics, "" + this.hp, n3, n4 + this.height() - 5, 0);
    }
  }
}
