// A small working replacement for the maker's XPath library, written from this project's calls.
package com.britelin.xpath;

import com.britelin.jaxp.ExpandedName;

import java.util.Collections;
import java.util.List;

import org.jaxen.Context;
import org.jaxen.ContextSupport;
import org.jaxen.JaxenException;
import org.jaxen.UnresolvableException;
import org.jaxen.VariableContext;
import org.jaxen.dom.DOMXPath;
import org.jaxen.dom.DocumentNavigator;
import org.jaxen.expr.AdditiveExpr;
import org.jaxen.expr.BinaryExpr;
import org.jaxen.expr.Expr;
import org.jaxen.expr.FilterExpr;
import org.jaxen.expr.FunctionCallExpr;
import org.jaxen.expr.LiteralExpr;
import org.jaxen.expr.LocationPath;
import org.jaxen.expr.MultiplicativeExpr;
import org.jaxen.expr.NumberExpr;
import org.jaxen.expr.PathExpr;
import org.jaxen.expr.UnaryExpr;
import org.jaxen.expr.UnionExpr;
import org.jaxen.function.BooleanFunction;
import org.jaxen.function.NumberFunction;
import org.jaxen.function.StringFunction;
import org.w3c.dom.Node;

/**
 * A compiled XPath 1.0 expression, evaluated by Jaxen over org.w3c.dom nodes. Evaluation errors
 * are thrown as IllegalStateException.
 */
public class XPathExpression {

    final DOMXPath xpath;

    XPathExpression(DOMXPath xpath) {
        this.xpath = xpath;
    }

    /** Jaxen simplifies the expression when it parses it, so nothing is left to do. */
    public XPathExpression optimize() {
        return this;
    }

    /**
     * The type the expression gives, known from its form (codes as XValue.getValueType()), or 0
     * when only the evaluation can tell (a variable, an unknown function).
     */
    public int getResultType() {
        return resultType(xpath.getRootExpr());
    }

    static int resultType(Expr e) {
        if (e instanceof LocationPath || e instanceof PathExpr || e instanceof FilterExpr
                || e instanceof UnionExpr) {
            return 5;
        }
        if (e instanceof NumberExpr || e instanceof UnaryExpr || e instanceof AdditiveExpr
                || e instanceof MultiplicativeExpr) {
            return 2;
        }
        if (e instanceof BinaryExpr) {
            return 1;
        }
        if (e instanceof LiteralExpr) {
            return 3;
        }
        if (e instanceof FunctionCallExpr) {
            FunctionCallExpr f = (FunctionCallExpr) e;
            if (f.getPrefix() != null && f.getPrefix().length() > 0) {
                return 0;
            }
            switch (f.getFunctionName()) {
                case "string": case "concat": case "substring": case "substring-before":
                case "substring-after": case "normalize-space": case "translate":
                case "local-name": case "name": case "namespace-uri":
                    return 3;
                case "number": case "sum": case "count": case "string-length": case "floor":
                case "ceiling": case "round": case "position": case "last":
                    return 2;
                case "boolean": case "not": case "true": case "false": case "contains":
                case "starts-with": case "lang":
                    return 1;
                case "id":
                    return 5;
                default:
                    return 0;
            }
        }
        return 0;
    }

    public XValue eval(DynamicContext context) {
        return new XValue(evaluate(context.contextNode, context));
    }

    public double evalNumber(DynamicContext context) {
        return NumberFunction.evaluate(evaluate(context.contextNode, context),
                DocumentNavigator.getInstance()).doubleValue();
    }

    public String evalString(DynamicContext context) {
        return StringFunction.evaluate(evaluate(context.contextNode, context),
                DocumentNavigator.getInstance());
    }

    public boolean evalBoolean(DynamicContext context, XSource source, Node node) {
        // Jaxen reaches every node through the DOM, so the source is not asked for any
        return BooleanFunction.evaluate(evaluate(node, context),
                DocumentNavigator.getInstance()).booleanValue();
    }

    /**
     * Shows the result to the visitor: the nodes of a node-set one by one (from the last when
     * reverse), other nodes and values by their string value. True when the visitor stopped.
     */
    public boolean evalVisitor(DynamicContext context, XStringVisitor visitor, boolean reverse) {
        Object result = evaluate(context.contextNode, context);
        if (!(result instanceof List)) {
            return visitor.visit(new XValue(result).asString());
        }
        List<?> nodes = (List<?>) result;
        int count = nodes.size();
        for (int i = 0; i < count; i++) {
            Object node = nodes.get(reverse ? count - 1 - i : i);
            boolean stop = node instanceof XNode ? visitor.visit((XNode) node)
                    : visitor.visit(StringFunction.evaluate(node, DocumentNavigator.getInstance()));
            if (stop) {
                return true;
            }
        }
        return false;
    }

    Object evaluate(Object node, DynamicContext context) {
        Context jaxenContext = new Context(new ContextSupport(xpath.getNamespaceContext(),
                xpath.getFunctionContext(), variables(context), xpath.getNavigator()));
        jaxenContext.setNodeSet(Collections.singletonList(node));
        try {
            return xpath.getRootExpr().evaluate(jaxenContext);
        } catch (JaxenException e) {
            throw new IllegalStateException("XPath evaluation failed: " + xpath, e);
        }
    }

    // variables are looked up in the caller's context at the time of the evaluation
    static VariableContext variables(final DynamicContext context) {
        return new VariableContext() {
            public Object getVariableValue(String namespaceURI, String prefix, String localName)
                    throws UnresolvableException {
                XValue value = context.getVariable(ExpandedName.get(namespaceURI, localName));
                if (value == null) {
                    throw new UnresolvableException("Unbound variable: $" + localName);
                }
                return value.value;
            }
        };
    }
}
