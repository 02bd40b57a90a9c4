/*
 * Tests ExprUtil expressions: compileExpression gives a tree whose string form is checked for each
 * operator, and execute evaluates it against a map of variables, where assignments write back and
 * a Function<Object[], Object> value can be called.
 */
package io.gitee.thant.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import org.junit.jupiter.api.Test;

class ExprUtilTest {
    private static Object run(String expr, Map<String, Object> context) {
        return ExprUtil.compileExpression(expr).execute(context);
    }

    /**
     * Every context also holds "f", which adds its Integer arguments, so f(1,3) is 4.
     */
    private static Map<String, Object> context(Object... kv) {
        Map<String, Object> map = new HashMap<String, Object>();
        for (int i = 0; i < kv.length; i += 2) {
            map.put((String) kv[i], kv[i + 1]);
        }
        Function<Object[], Object> sum = args -> {
            int s = 0;
            for (Object a : args) {
                s += (Integer) a;
            }
            return s;
        };
        map.put("f", sum);
        return map;
    }

    @Test
    void compilesEachOperatorIntoItsTree() {
        // Trees print in prefix form with the operator first; the expected strings also show where
        // a literal prints as ( const ... ).
        String[][] cases = {
            { "1+2*3", "( + 1 ( * 2 3 ) )" }, { "a%2", "( % a 2 )" }, { "a%=2", "( %= a 2 )" },
            { "a&b", "( & a b )" }, { "a&&b", "( && a b )" }, { "a&=b", "( &= a b )" },
            { "a|b", "( | a b )" }, { "a||b", "( || a b )" }, { "a|=b", "( |= a b )" },
            { "!a", "( ! a )" }, { "a!=b", "( != a b )" }, { "a==b", "( == a b )" },
            { "a^b", "( ^ a b )" }, { "a^=b", "( ^= a b )" }, { "~a", "( ~ a )" },
            { "a<<2", "( << a 2 )" }, { "a>>=1", "( >>= a 1 )" }, { "++a", "( ++ a )" }, { "--a", "( -- a )" },
            { "a>1 && b!=2", "( && ( > a 1 ) ( != b 2 ) )" }, { "x?'yes':'no'", "( ? x ( const yes ) no )" },
            { "x:=1+2", "( := x ( + 1 2 ) )" }, { "-a*b", "( * ( - a ) b )" },
            { "f(1,3)+2", "( + ( call f ( const 1 ) ( const 3 ) ) 2 )" }, { "a[i].b", "( . ( [ a ( const i ) ) b )" },
        };
        for (String[] c : cases) {
            assertEquals(c[1], String.valueOf(ExprUtil.compileExpression(c[0])), c[0]);
        }
        // A malformed expression compiles to null.
        assertNull(ExprUtil.compileExpression("1+(2+)"));
    }

    @Test
    void evaluatesAgainstAContext() {
        // execute() with no context works for constant expressions.
        assertEquals(7, ExprUtil.compileExpression("1+2*3").execute());
        assertEquals(1, run("7%3", context()));
        assertEquals(true, run("a>1 && b!=2", context("a", 5, "b", 3)));
        assertEquals("yes", run("x?'yes':'no'", context("x", true)));
        Map<String, Object> ctx = context();
        // := stores into the context and returns the stored value.
        assertEquals(3, run("x:=1+2", ctx));
        assertEquals(3, ctx.get("x"));
        assertEquals(5, run("x+=2", context("x", 3)));
        assertEquals(4, run("f(1,3)", context()));
        assertEquals("ab", run("'a'+'b'", context()));
    }

    @Test
    void arithmeticKeepsIntegerLongOrDoubleAndJoinsText() {
        // Integer overflow promotes to Long: 2147483647+1 gives 2147483648L, and 1<<40 is a Long
        // too.
        assertEquals(2147483648L, run("2147483647+1", context()));
        assertEquals(1099511627776L, run("1<<40", context()));
        // Two Integers divide as integers, 7/2 giving 3; a Double on either side gives a Double.
        assertEquals(3, run("7/2", context()));
        assertEquals(3.5, run("7.0/2", context()));
        assertEquals(3.0, run("a*2", context("a", 1.5)));
        // A string on one side makes + concatenate, so 'x'+1 is "x1".
        assertEquals("x1", run("'x'+1", context()));
        assertEquals(-5, run("-a", context("a", 5)));
        // Subtraction is left-associative: (2-3)-4 is -5.
        assertEquals(-5, run("2-3-4", context()));
    }

    @Test
    void comparesAndCombinesLogicAndBits() {
        Map<String, Object> ctx = context("a", 5, "b", 3);
        // boom throws when called, so the && and || cases below pass only if the right side is
        // skipped.
        ctx.put("boom", (Function<Object[], Object>) args -> {
            throw new IllegalStateException("not short-circuited");
        });
        // An Integer equals a Double of the same value.
        assertEquals(true, run("a==5.0", ctx));
        assertEquals(true, run("'a'<'b'", ctx));
        // With a=5 and b=3, both 5<=3 and 3>=5 are false.
        assertEquals(false, run("a<=b || b>=a", ctx));
        assertEquals(false, run("!a", ctx));
        assertEquals(false, run("b>a && boom()", ctx));
        assertEquals(true, run("a>b || boom()", ctx));
        // With a=5 and b=3: 5&3=1, 5|3=7, 5^3=6, ~5=-6, 5>>1=2.
        assertEquals(Arrays.asList(1, 7, 6, -6, 2), Arrays.asList(run("a&b", ctx), run("a|b", ctx), run("a^b", ctx),
            run("~a", ctx), run("a>>1", ctx)));
        assertEquals("no", run("b>a ? 'yes' : 'no'", ctx));
    }

    @Test
    void assignmentsWriteIntoTheContext() {
        Map<String, Object> ctx = context("a", 6, "b", 3);
        // The comma runs both parts and yields the last: y becomes 2, then y*10 is 20.
        assertEquals(20, run("y:=2, y*10", ctx));
        assertEquals(2, ctx.get("y"));
        // Each step sees the last one's result: a=6/3=2, b=3*(2*3)=18, a=2%2=0, a=0|1=1, a=1<<1=2.
        assertEquals(Arrays.asList(2, 18, 0, 1, 2), Arrays.asList(run("a/=b", ctx), run("b*=a*3", ctx),
            run("a%=2", ctx), run("a|=1", ctx), run("a<<=1", ctx)));
        // ++a turns 2 into 3 and --b turns 18 into 17, both written back.
        assertEquals(Arrays.asList(3, 17), Arrays.asList(run("++a", ctx), run("--b", ctx)));
        assertEquals(Arrays.asList(3, 17), Arrays.asList(ctx.get("a"), ctx.get("b")));
    }

    @Test
    void readsElementsMembersAndCalls() {
        Map<String, Object> ctx = context("lst", Arrays.asList(10, 20), "arr", new int[] { 7, 8 },
            "m", Collections.singletonMap("k", Arrays.asList(1, 2)));
        assertEquals(20, run("lst[1]", ctx));
        // The index may be an expression, 3-2 giving 1.
        assertEquals(8, run("arr[3-2]", ctx));
        assertEquals(2, run("m.k[1]", ctx));
        assertEquals(Arrays.asList(1, 2), run("m['k']", ctx));
        // f(1,3) is 4, lst[0]/2 is 5 and f(5) is 5, so 4+2*5 is 14.
        assertEquals(14, run("f(1,3)+2*f(lst[0]/2)", ctx));
    }
}
