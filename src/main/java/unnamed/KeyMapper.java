/*
 * Turns device key codes into the browser's own action codes in the 999 to 1101 range, with 999
 * meaning no action. Negative codes go through maker- and model-specific soft-key tables and then
 * the canvas game action; positive codes on maker 1 are tried as keys first, and on other makers
 * are looked up directly as codes.
 */
package unnamed;


public final class KeyMapper {
  /**
   * Set to 1 by markReady and never cleared here; isReady reports it as 0 or 1.
   */
  private static int ready;

  public static final void markReady() {
    ready = 1;
  }

  public static final int isReady() {
    return ready;
  }

  /**
   * Example: keyCode 50 on a maker other than 1 skips the negative and maker-1 branches and maps
   * to 1001; keyCode -6 on maker 3 returns 1099 straight away.
   */
  public final int mapKeyCode(int keyCode) {
    int gameAction = 0;
    if (keyCode < 0) {
      if (BrowserCanvas.deviceMaker == 3) {
        if (keyCode == -6) {
          return 1099;
        }
        if (keyCode == -7) {
          return 1100;
        }
        if (keyCode == -11
            && BrowserCanvas.deviceModel != 7
            && BrowserCanvas.deviceModel != 11) {
          return 1101;
        }
        if (keyCode == -8) {
          return 1021;
        }
      } else if (BrowserCanvas.deviceMaker == 5) {
        if (keyCode == -16) {
          if (BrowserCanvas.getInstance().type == 210
              || BrowserCanvas.getInstance().type == 215) {
            return 1021;
          }
          return 1101;
        }
        if (keyCode == -101
            && CommandText.getLabel(ScreenCanvas.getInstance().leftCommandId)
                == Strings.get(98)) {
          return 1099;
        }
      }
      // A code the canvas rejects leaves gameAction at 0, so it is treated like an unmapped key.
      try {
        gameAction = ScreenCanvas.getInstance().getGameAction(keyCode);
      } catch (IllegalArgumentException illegalArgumentException) {
      }
      // Soft-key codes are only consulted when the game action is none or FIRE; otherwise the game
      // action decides, so FIRE with no matching code still ends as 1029.
      if (gameAction == 0 || gameAction == 8) {
        // These two maker 7 models swap -6 and -7 relative to the generic table below, so this
        // check must come first.
        if (BrowserCanvas.deviceMaker == 7
            && (BrowserCanvas.deviceModel == 1 || BrowserCanvas.deviceModel == 2)) {
          if (keyCode == -7) {
            return 1099;
          }
          if (keyCode == -6) {
            return 1100;
          }
        }
        if (keyCode == -6
            || keyCode == -21
            || keyCode == -23
            || keyCode == -99
            || keyCode == -1) {
          return 1099;
        }
        if (keyCode == -7
            || keyCode == -22
            || keyCode == -98
            || keyCode == -4) {
          return 1100;
        }
        if (keyCode == -8) {
          return 1021;
        }
      }
    } else if (BrowserCanvas.deviceMaker == 1) {
      gameAction = ScreenCanvas.getInstance().getGameAction(keyCode);
      int mapped;
      // A code that is itself a digit, star or pound key wins over its game action.
      if ((mapped = toKeyAction(keyCode)) != 999) {
        return mapped;
      }
      if (gameAction == 0) {
        if (keyCode == 21 || keyCode == 23) {
          return 1099;
        }
        if (keyCode == 22) {
          return 1100;
        }
      }
    } else {
      gameAction = keyCode;
    }
    return toKeyAction(gameAction);
  }

  /**
   * Handles both game actions (UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8) and key codes for 0 to 9,
   * star and pound; digits 1 to 9 map to 1000 to 1008 and 0 to 1009.
   */
  private static int toKeyAction(int code) {
    int result = 999;
    switch (code) {
      case 1:
        result = 1032;
        break;
      case 2:
        result = 1030;
        break;
      case 5:
        result = 1031;
        break;
      case 6:
        result = 1033;
        break;
      case 8:
        result = 1029;
        break;
      case 35:
        result = 1020;
        break;
      case 42:
        result = 1019;
        break;
      case 48:
        result = 1009;
        break;
      case 49:
        result = 1000;
        break;
      case 50:
        result = 1001;
        break;
      case 51:
        result = 1002;
        break;
      case 52:
        result = 1003;
        break;
      case 53:
        result = 1004;
        break;
      case 54:
        result = 1005;
        break;
      case 55:
        result = 1006;
        break;
      case 56:
        result = 1007;
        break;
      case 57:
        result = 1008;
        break;
      default:
        result = 999;
    }
    return result;
  }
}
