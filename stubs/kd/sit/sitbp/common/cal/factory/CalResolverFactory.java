// Stand-in for the SIT base's CalResolverFactory: resolves an arithmetic expression (numbers, + - * /, parentheses, and TP.<itemId> for a tax item value).
package kd.sit.sitbp.common.cal.factory;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Map;

import kd.bos.host.Values;
import kd.sit.sitbp.common.cal.api.CalNode;

public class CalResolverFactory {

    public static CalNode<BigDecimal> resolve(String expression) {
        return params -> new Parser(expression.replace(" ", ""), params).sum();
    }

    private static final class Parser {

        private final String text;

        private final Map<Object, Object> params;

        private int pos;

        Parser(String text, Map<Object, Object> params) {
            this.text = text;
            this.params = params;
        }

        BigDecimal sum() {
            BigDecimal value = product();
            while (pos < text.length() && (text.charAt(pos) == '+' || text.charAt(pos) == '-')) {
                char op = text.charAt(pos++);
                BigDecimal right = product();
                value = op == '+' ? value.add(right) : value.subtract(right);
            }
            return value;
        }

        private BigDecimal product() {
            BigDecimal value = factor();
            while (pos < text.length() && (text.charAt(pos) == '*' || text.charAt(pos) == '/')) {
                char op = text.charAt(pos++);
                BigDecimal right = factor();
                value = op == '*' ? value.multiply(right) : value.divide(right, MathContext.DECIMAL64);
            }
            return value;
        }

        private BigDecimal factor() {
            char c = text.charAt(pos);
            if (c == '-') {
                pos++;
                return factor().negate();
            }
            if (c == '(') {
                pos++;
                BigDecimal value = sum();
                pos++;
                return value;
            }
            int start = pos;
            while (pos < text.length() && "+-*/()".indexOf(text.charAt(pos)) < 0) {
                pos++;
            }
            String token = text.substring(start, pos);
            int dot = token.indexOf('.');
            if (Character.isLetter(token.charAt(0)) && dot > 0) {
                Map<?, ?> group = (Map<?, ?>) params.get(token.substring(0, dot));
                BigDecimal value = group == null ? null : Values.toDecimal(group.get(token.substring(dot + 1)));
                return value == null ? BigDecimal.ZERO : value;
            }
            return new BigDecimal(token);
        }
    }
}
