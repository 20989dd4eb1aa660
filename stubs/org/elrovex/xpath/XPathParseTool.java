// Stand-in for the form engine this app was written for (no registry serves it): see README, "Stand-ins".
package org.elrovex.xpath;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.xpath.expr.*;
import org.elrovex.xpath.parser.XPathSyntaxException;
import org.jaxen.saxpath.Axis;
import org.jaxen.saxpath.Operator;
import org.jaxen.saxpath.SAXPathException;
import org.jaxen.saxpath.base.XPathReader;
import org.jaxen.saxpath.helpers.DefaultXPathHandler;

/**
 * Parses XPath 1.0 text into the engine's expression tree. Jaxen's reader does the parsing and
 * reports each part as an event; the builder below turns them into XPathFuncExpr, XPathPathExpr,
 * operator and literal nodes. "current()/..." and "instance('id')/..." become paths; union,
 * variables, and axes other than child, attribute, self and parent are refused.
 */
public class XPathParseTool {
  public static XPathExpression parseXPath(String xpath) throws XPathSyntaxException {
    Builder builder = new Builder();
    XPathReader reader = new XPathReader();
    reader.setXPathHandler(builder);
    try {
      reader.parse(xpath.trim());
    } catch (SAXPathException e) {
      throw new XPathSyntaxException(e.getMessage());
    }
    return (XPathExpression) builder.stack.pop();
  }

  private static class Step {
    final String name;
    int mult;
    List<XPathExpression> predicates;

    Step(String name, int mult) {
      this.name = name;
      this.mult = mult;
    }
  }

  private static class FunctionStart {
    final String name;

    FunctionStart(String name) {
      this.name = name;
    }
  }

  private static class Builder extends DefaultXPathHandler {
    final Deque<Object> stack = new ArrayDeque<>();
    // one entry per path expression being read: whether its filter expression has ended
    final Deque<Boolean> filtered = new ArrayDeque<>();

    private static boolean isCall(Object o, String name, int argc) {
      return o instanceof XPathFuncExpr && ((XPathFuncExpr) o).id.name.equals(name) && ((XPathFuncExpr) o).args.length == argc;
    }

    private static TreeReference originalRef() {
      TreeReference ref = TreeReference.selfRef();
      ref.setContext(TreeReference.CONTEXT_ORIGINAL);
      return ref;
    }

    @Override public void startPathExpr(){filtered.push(false);}

    @Override
    public void endPathExpr() {
      if (filtered.pop() && isCall(stack.peek(), "current", 0)) {
        stack.pop();
        stack.push(new XPathPathExpr(originalRef()));
      }
    }

    @Override
    public void endFilterExpr() {
      filtered.pop();
      filtered.push(true);
    }

    @Override public void startAbsoluteLocationPath(){stack.push(TreeReference.rootRef());}

    @Override
    public void startRelativeLocationPath() throws SAXPathException {
      TreeReference ref = TreeReference.selfRef();
      if (filtered.peek()) {
        Object filter = stack.pop();
        if (isCall(filter, "current", 0)) {
          ref = originalRef();
        } else if (isCall(filter, "instance", 1) && ((XPathFuncExpr) filter).args[0] instanceof XPathStringLiteral) {
          ref = TreeReference.rootRef();
          ref.setInstanceName(((XPathStringLiteral) ((XPathFuncExpr) filter).args[0]).s);
        } else {
          throw new SAXPathException("a path may follow only current() or instance('id')");
        }
      }
      stack.push(ref);
    }

    @Override public void endAbsoluteLocationPath(){stack.push(new XPathPathExpr((TreeReference) stack.pop()));}
    @Override public void endRelativeLocationPath(){endAbsoluteLocationPath();}

    @Override
    public void startNameStep(int axis, String prefix, String localName) throws SAXPathException {
      if (axis != Axis.CHILD && axis != Axis.ATTRIBUTE) {
        throw new SAXPathException("unsupported axis in step " + localName);
      }
      stack.push(new Step(prefix.isEmpty() ? localName : prefix + ":" + localName,
          axis == Axis.ATTRIBUTE ? TreeReference.INDEX_ATTRIBUTE : TreeReference.INDEX_UNBOUND));
    }

    @Override
    public void startAllNodeStep(int axis) throws SAXPathException {
      if (axis != Axis.SELF && axis != Axis.PARENT) {
        throw new SAXPathException("unsupported axis: only child, attribute, . and .. are supported");
      }
      stack.push(new Step(axis == Axis.PARENT ? ".." : ".", TreeReference.INDEX_UNBOUND));
    }

    @Override
    public void endNameStep() throws SAXPathException {
      Step step = (Step) stack.pop();
      TreeReference ref = (TreeReference) stack.peek();
      if (step.name.equals(".") || step.name.equals("..")) {
        if (step.predicates != null) {
          throw new SAXPathException("predicates on . or .. are not supported");
        } else if (step.name.equals("..")) {
          ref.up();
        }
      } else {
        ref.add(step.name, step.mult, step.predicates);
      }
    }

    @Override public void endAllNodeStep() throws SAXPathException {endNameStep();}
    @Override public void startTextNodeStep(int axis) throws SAXPathException {throw new SAXPathException("text() is not supported");}
    @Override public void startCommentNodeStep(int axis) throws SAXPathException {startTextNodeStep(axis);}
    @Override public void startProcessingInstructionNodeStep(int axis, String name) throws SAXPathException {startTextNodeStep(axis);}

    /** A whole-number predicate [n] on a step selects its n-th instance. */
    @Override
    public void endPredicate() throws SAXPathException {
      XPathExpression predicate = (XPathExpression) stack.pop();
      if (!(stack.peek() instanceof Step)) {
        throw new SAXPathException("predicates are supported only on steps");
      }
      Step step = (Step) stack.peek();
      double n = predicate instanceof XPathNumericLiteral ? ((XPathNumericLiteral) predicate).d : 0;
      if (n >= 1 && n == Math.floor(n) && step.mult == TreeReference.INDEX_UNBOUND && step.predicates == null) {
        step.mult = (int) n - 1;
      } else {
        if (step.predicates == null) {
          step.predicates = new ArrayList<>();
        }
        step.predicates.add(predicate);
      }
    }

    @Override public void startFunction(String prefix, String name){stack.push(new FunctionStart(prefix.isEmpty() ? name : prefix + ":" + name));}

    @Override
    public void endFunction() {
      List<XPathExpression> args = new ArrayList<>();
      while (!(stack.peek() instanceof FunctionStart)) {
        args.add(0, (XPathExpression) stack.pop());
      }
      String name = ((FunctionStart) stack.pop()).name;
      stack.push(new XPathFuncExpr(new XPathQName(name), args.toArray(new XPathExpression[0])));
    }

    @Override public void number(int n){stack.push(new XPathNumericLiteral(n));}
    @Override public void number(double d){stack.push(new XPathNumericLiteral(d));}
    @Override public void literal(String s){stack.push(new XPathStringLiteral(s));}
    @Override public void variableReference(String prefix, String name) throws SAXPathException {throw new SAXPathException("variables are not supported: $" + name);}

    private void binary(int op) {
      XPathExpression b = (XPathExpression) stack.pop();
      stack.push(new XPathBinaryOpExpr(op, (XPathExpression) stack.pop(), b));
    }

    @Override public void endOrExpr(boolean create){if (create) binary(XPathBinaryOpExpr.OR);}
    @Override public void endAndExpr(boolean create){if (create) binary(XPathBinaryOpExpr.AND);}
    @Override public void endEqualityExpr(int op){if (op != Operator.NO_OP) binary(op);}
    @Override public void endRelationalExpr(int op){endEqualityExpr(op);}
    @Override public void endAdditiveExpr(int op){endEqualityExpr(op);}
    @Override public void endMultiplicativeExpr(int op){endEqualityExpr(op);}
    @Override public void endUnaryExpr(int op){if (op == Operator.NEGATIVE) stack.push(new XPathUnaryOpExpr((XPathExpression) stack.pop()));}
    @Override public void endUnionExpr(boolean create) throws SAXPathException {if (create) throw new SAXPathException("union (|) is not supported");}
  }
}
