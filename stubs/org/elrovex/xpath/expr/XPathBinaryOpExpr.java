// Stand-in for the form engine this app was written for (no registry serves it): see README, "Stand-ins".
package org.elrovex.xpath.expr;

import java.util.Date;

import org.elrovex.core.model.condition.EvaluationContext;
import org.elrovex.core.model.instance.FormInstance;

/**
 * An operator between two operands: or, and, comparisons and arithmetic. Operands that are
 * nodesets stand for their single value (XPathFuncExpr.unpack).
 */
public class XPathBinaryOpExpr extends XPathExpression {
  // the comparison and arithmetic codes are those of the parser's operator events
  public static final int EQ = 1, NEQ = 2, LT = 3, LTE = 4, GT = 5, GTE = 6;
  public static final int PLUS = 7, MINUS = 8, MULT = 9, MOD = 10, DIV = 11, OR = 13, AND = 14;
  private static final String[] NAMES = {"", "=", "!=", "<", "<=", ">", ">=", "+", "-", "*", "mod", "div", "", "or", "and"};

  public final int op;
  public final XPathExpression a, b;

  public XPathBinaryOpExpr(int op, XPathExpression a, XPathExpression b) {
    this.op = op;
    this.a = a;
    this.b = b;
  }

  public Object eval(FormInstance model, EvaluationContext ec) {
    Object x = XPathFuncExpr.unpack(a.eval(model, ec));
    if (op == OR || op == AND) {
      // the right operand is evaluated only when the left one does not decide
      boolean left = XPathFuncExpr.toBoolean(x);
      return op == OR ? left || XPathFuncExpr.toBoolean(b.eval(model, ec)) : left && XPathFuncExpr.toBoolean(b.eval(model, ec));
    }
    Object y = XPathFuncExpr.unpack(b.eval(model, ec));
    if (op == EQ || op == NEQ) {
      boolean eq;
      if (x instanceof Boolean || y instanceof Boolean) {
        eq = XPathFuncExpr.toBoolean(x).equals(XPathFuncExpr.toBoolean(y));
      } else if (x instanceof Date && y instanceof Date) {
        eq = ((Date) x).getTime() == ((Date) y).getTime();
      } else if (x instanceof Double || y instanceof Double) {
        eq = XPathFuncExpr.toNumeric(x).doubleValue() == XPathFuncExpr.toNumeric(y).doubleValue();
      } else {
        eq = XPathFuncExpr.toString(x).equals(XPathFuncExpr.toString(y));
      }
      return eq == (op == EQ);
    }
    if (op >= LT && op <= GTE) {
      // with a date on either side, a date string on the other is read as a date
      boolean dates = x instanceof Date || y instanceof Date;
      double m = number(x, dates), n = number(y, dates);
      return op == LT ? m < n : op == LTE ? m <= n : op == GT ? m > n : m >= n;
    }
    double m = XPathFuncExpr.toNumeric(x), n = XPathFuncExpr.toNumeric(y);
    return op == PLUS ? m + n : op == MINUS ? m - n : op == MULT ? m * n : op == DIV ? m / n : m % n;
  }

  private static double number(Object o, boolean dates) {
    return XPathFuncExpr.toDouble(dates && o instanceof String ? XPathFuncExpr.toDate(o, true) : o);
  }

  public String toStringForTriggerableComparison() {
    return "{op:" + NAMES[op] + "," + a.toStringForTriggerableComparison() + "," + b.toStringForTriggerableComparison() + "}";
  }

  @Override
  public String toString() {
    return "{op:" + NAMES[op] + "," + a + "," + b + "}";
  }
}
