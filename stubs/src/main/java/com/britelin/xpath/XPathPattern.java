// A small working replacement for the maker's XPath library, written from this project's calls.
package com.britelin.xpath;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jaxen.Context;
import org.jaxen.ContextSupport;
import org.jaxen.JaxenException;
import org.jaxen.NamespaceContext;
import org.jaxen.Navigator;
import org.jaxen.XPathFunctionContext;
import org.jaxen.dom.DocumentNavigator;
import org.jaxen.expr.AllNodeStep;
import org.jaxen.expr.Expr;
import org.jaxen.expr.LocationPath;
import org.jaxen.expr.Step;
import org.jaxen.expr.UnionExpr;
import org.jaxen.saxpath.Axis;

/**
 * A compiled XSLT match pattern: alternatives separated by '|', each parsed by Jaxen as an
 * expression. A node matches an alternative when it is in the alternative's result taken from
 * the node or one of its ancestors (XSLT 1.0, 5.2). Location paths of child and attribute steps
 * joined by '/' and '//' are matched from the node upwards, step by step; any other
 * alternative is evaluated from each ancestor-or-self. Name tests take their prefixes from the
 * caller's resolver.
 */
public class XPathPattern {

    final List<Expr> alternatives = new ArrayList<Expr>();

    final NamespaceContext namespaces;

    XPathPattern(Expr expr, NamespaceContext namespaces) {
        this.namespaces = namespaces;
        split(expr);
    }

    void split(Expr expr) {
        if (expr instanceof UnionExpr) {
            split(((UnionExpr) expr).getLHS());
            split(((UnionExpr) expr).getRHS());
        } else {
            alternatives.add(expr);
        }
    }

    /** Jaxen simplifies the pattern when it parses it, so nothing is left to do. */
    public XPathPattern optimize() {
        return this;
    }

    /** Whether the context node matches the pattern. */
    public boolean matches(DynamicContext context) {
        ContextSupport support = new ContextSupport(namespaces, XPathFunctionContext.getInstance(),
                XPathExpression.variables(context), DocumentNavigator.getInstance());
        Object node = context.contextNode;
        try {
            for (Expr alternative : alternatives) {
                if (isStepPath(alternative)) {
                    List<?> steps = ((LocationPath) alternative).getSteps();
                    if (matchesSteps(steps, steps.size() - 1, node, ((LocationPath) alternative).isAbsolute(), support)) {
                        return true;
                    }
                } else if (matchesByEvaluation(alternative, node, support)) {
                    return true;
                }
            }
            return false;
        } catch (JaxenException e) {
            throw new IllegalStateException("XPath pattern failed: " + alternatives, e);
        }
    }

    static boolean isStepPath(Expr expr) {
        if (!(expr instanceof LocationPath)) {
            return false;
        }
        List<?> steps = ((LocationPath) expr).getSteps();
        for (int i = 0; i < steps.size(); i++) {
            Step step = (Step) steps.get(i);
            if (step.getAxis() != Axis.CHILD && step.getAxis() != Axis.ATTRIBUTE
                    && !(isDescendantsStep(step) && i < steps.size() - 1)) {
                return false;
            }
        }
        return true;
    }

    // the step that '//' stands for
    static boolean isDescendantsStep(Step step) {
        return step.getAxis() == Axis.DESCENDANT_OR_SELF && step instanceof AllNodeStep
                && step.getPredicates().isEmpty();
    }

    /**
     * Whether node is in the result of steps 0..k, taken from any node (relative) or from the
     * document node (absolute).
     */
    static boolean matchesSteps(List<?> steps, int k, Object node, boolean absolute, ContextSupport support)
            throws JaxenException {
        Navigator nav = support.getNavigator();
        if (k < 0) {
            return !absolute || nav.isDocument(node);
        }
        Step step = (Step) steps.get(k);
        if (isDescendantsStep(step)) {
            for (Object ancestor = node; ancestor != null; ancestor = nav.getParentNode(ancestor)) {
                if (matchesSteps(steps, k - 1, ancestor, absolute, support)) {
                    return true;
                }
            }
            return false;
        }
        if (nav.isDocument(node) || nav.isNamespace(node)
                || (step.getAxis() == Axis.ATTRIBUTE) != nav.isAttribute(node)
                || !step.matches(node, support)) {
            return false;
        }
        Object parent = nav.getParentNode(node);
        if (parent == null) {
            return false;
        }
        if (!step.getPredicates().isEmpty()) {
            // the predicates count among the nodes the step selects from the parent
            Context from = new Context(support);
            from.setNodeSet(Collections.singletonList(parent));
            if (!step.evaluate(from).contains(node)) {
                return false;
            }
        }
        return matchesSteps(steps, k - 1, parent, absolute, support);
    }

    static boolean matchesByEvaluation(Expr expr, Object node, ContextSupport support) throws JaxenException {
        Navigator nav = support.getNavigator();
        for (Object from = node; from != null; from = nav.getParentNode(from)) {
            Context context = new Context(support);
            context.setNodeSet(Collections.singletonList(from));
            Object result = expr.evaluate(context);
            if (result instanceof List && ((List<?>) result).contains(node)) {
                return true;
            }
        }
        return false;
    }
}
