package io.gitee.thant.utils;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Stack;
import java.util.function.Function;

public class ExprUtil {
	private static final char priorityDirA[] = {0, 'L', 'R', 'L', 'L', 'L', 'L', 'L', 'L', 
			'L', 'L', 'L', 'L', 'R', 'R', 'R', };

	private static final int ExpOP_Const = 0;//常量
	private static final int ExpOP_XB = 1;//下标
	private static final int ExpOP_Exp = 2;//子表达式
	private static final int ExpOP_Call = 3;//函数调用
	private static final int ExpOP_While = 4;//while
	private static final int ExpOP_Continue = 5;
	private static final int ExpOP_Break = 6;//break
	private static final int ExpOP_CYFW = 7;//成员访问
	private static final int ExpOP_Negative = 8;//负号
	private static final int ExpOP_QZZH = 9;//强制转换
	private static final int ExpOP_AutoAdd = 10;//++ 自增
	private static final int ExpOP_AutoSub = 11;//-- 自减
	private static final int ExpOP_Not = 12;//非
	private static final int ExpOP_BitNot = 13;//位非
	private static final int ExpOP_Divi = 14;//除
	private static final int ExpOP_Multi = 15;//乘
	private static final int ExpOP_Mod = 16;//模除
	private static final int ExpOP_Add = 17;//加
	private static final int ExpOP_Sub = 18;//减
	private static final int ExpOP_BitLeft = 19;//位左移
	private static final int ExpOP_BitRight = 20;//位右移
	private static final int ExpOP_Big = 21;//大于
	private static final int ExpOP_BigAndEqual = 22;//大于等于
	private static final int ExpOP_Less = 23;//小于
	private static final int ExpOP_LessAndEqual = 24;//小于等于
	private static final int ExpOP_Equal = 25;//等于
	private static final int ExpOP_NotEqual = 26;//不等于
	private static final int ExpOP_BitAnd = 27;//位与
	private static final int ExpOP_BitXOR = 28;//位异或
	private static final int ExpOP_BitOr = 29;//位或
	private static final int ExpOP_And = 30;//与
	private static final int ExpOP_Or = 31;//或
	private static final int ExpOP_If = 32;//三目运算符
	private static final int ExpOP_Give = 33;//赋值 :=
	private static final int ExpOP_DiviGive = 34;//赋值 /=
	private static final int ExpOP_MultiGive = 35;//赋值 *=
	private static final int ExpOP_ModGive = 36;//赋值 %=
	private static final int ExpOP_AddGive = 37;//赋值 +=
	private static final int ExpOP_SubGive = 38;//赋值 -=
	private static final int ExpOP_BitLeftGive = 39;//赋值 <<=
	private static final int ExpOP_BitRightGive = 40;//赋值 >>=
	private static final int ExpOP_BitAndGive = 41;//赋值 &=
	private static final int ExpOP_BitXORGive = 42;//赋值 ^=
	private static final int ExpOP_BitOrGive = 43;//赋值 |=
	private static final int ExpOP_Comma = 44;//逗号表达式

	private static final int EXPFIELD_opid = 0;
	private static final int EXPFIELD_priority = 1;
	private static final int EXPFIELD_operator = 2;
	private static final int EXPFIELD_define = 3;
	private static final int EXPFIELD_func = 4;
	private static final Object exprdef[][] = {
			{ExpOP_Const, 0, "const", },
			{ExpOP_XB, 1, "[", "<SYM>[<EXP>]", "Element1", },//单目、左、
			{ExpOP_Exp, 1, "(", "(<EXP>)", "ExpOP_Exp", },//单目、左、
			{ExpOP_Call, 1, "call", "<SYM>(<EXP>{,<EXP>})", "Func", },//单目、左、 call
			{ExpOP_While, 1, "(>", "(><EXP>)", "ExpOP_While", },//单目、左、
			{ExpOP_Continue, 1, "(<", "(<<EXP>)", "ExpOP_Continue", },//单目、左、
			{ExpOP_Break, 1, "(|", "(|<EXP>)", "ExpOP_Break", },//单目、左、
			{ExpOP_CYFW, 1, ".", "<SYM>.<SYM>", "Element2", },//单目、左、
			{ExpOP_Negative, 2, "-", "-<SYM>", "Negative", },//单目、右 negative负
			{ExpOP_QZZH, 2, "(", "(<TYP>)", "ExpOP_QZZH", },//单目、右、
			{ExpOP_AutoAdd, 2, "++", "[<SYM>]", "Negative", },//单目、右、
			{ExpOP_AutoSub, 2, "--", "[<SYM>]", "Negative", },//单目、右、
			{ExpOP_Not, 2, "!", "<SYM>", "Negative", },//单目、右、
			{ExpOP_BitNot, 2, "~", "<EXP>", "Negative", },//单目、右、
			{ExpOP_Divi, 3, "/", "<EXP>", "AddSubMultiDivi", },//双目、左、
			{ExpOP_Multi, 3, "*", "<EXP>", "AddSubMultiDivi", },//双目、左、
			{ExpOP_Mod, 3, "%", "<EXP>", "AddSubMultiDivi", },//双目、左、
			{ExpOP_Add, 4, "+", "<EXP>", "AddSubMultiDivi", },//双目、左、
			{ExpOP_Sub, 4, "-", "<EXP>", "AddSubMultiDivi", },//双目、左、
			{ExpOP_BitLeft, 5, "<<", "<EXP>", "AddSubMultiDivi", },//双目、左、
			{ExpOP_BitRight, 5, ">>", "<EXP>", "AddSubMultiDivi", },//双目、左、
			{ExpOP_Big, 6, ">", "<EXP>", "Comp", },//双目、左、
			{ExpOP_BigAndEqual, 6, ">=", "<EXP>", "Comp", },//双目、左、
			{ExpOP_Less, 6, "<", "<EXP>", "Comp", },//双目、左、
			{ExpOP_LessAndEqual, 6, "<=", "<EXP>", "Comp", },//双目、左、
			{ExpOP_Equal, 7, "==", "<EXP>", "Comp", },//双目、左、
			{ExpOP_NotEqual, 7, "!=", "<EXP>", "Comp", },//双目、左、
			{ExpOP_BitAnd, 8, "&", "<EXP>", "AddSubMultiDivi", },//双目、左、
			{ExpOP_BitXOR, 9, "^", "<EXP>", "AddSubMultiDivi", },//双目、左、
			{ExpOP_BitOr, 10, "|", "<EXP>", "AddSubMultiDivi", },//双目、左、
			{ExpOP_And, 11, "&&", "<EXP>", "Comp", },//双目、左、
			{ExpOP_Or, 12, "||", "<EXP>", "Comp", },//双目、左、
			{ExpOP_If, 13, "?", "<EXP>", "If", },//三目、右、:
			{ExpOP_Give, 14, ":=", "<EXP>", "Give", },//双目、右、
			{ExpOP_DiviGive, 14, "/=", "<EXP>", "Give", },//双目、右、
			{ExpOP_MultiGive, 14, "*=", "<EXP>", "Give", },//双目、右、
			{ExpOP_ModGive, 14, "%=", "<EXP>", "Give", },//双目、右、
			{ExpOP_AddGive, 14, "+=", "<EXP>", "Give", },//双目、右、
			{ExpOP_SubGive, 14, "-=", "<EXP>", "Give", },//双目、右、
			{ExpOP_BitLeftGive, 14, "<<=", "<EXP>", "Give", },//双目、右、
			{ExpOP_BitRightGive, 14, ">>=", "<EXP>", "Give", },//双目、右、
			{ExpOP_BitAndGive, 14, "&=", "<EXP>", "Give", },//双目、右、
			{ExpOP_BitXORGive, 14, "^=", "<EXP>", "Give", },//双目、右、
			{ExpOP_BitOrGive, 14, "|=", "<EXP>", "Give", },//双目、右、
			{ExpOP_Comma, 15, ",", "<EXP>", "Comma", },//双目、右、
	};	

	private static final int ExpTokenType_expression = 1;
	private static final int ExpTokenType_operator = 2;
	private static final int ExpTokenType_symbol = 3;
	private static final int ExpTokenType_number = 4;
	private static final int ExpTokenType_float = 5;
	private static final int ExpTokenType_string = 6;
	
	class ExprToken {
		int type; //ctxtoken=1, operator=2, symbol=3, number=4, float=5, string=6
		Token val;
		ExprToken(int t, Token v) {
			type = t;
			val = v;
		}
	}
	public class Expr{
		int op;
		Object[] tklst;
		Expr(int opid, Object... args) {
			if (0 > opid || opid >= exprdef.length || args.length <= 0) {
				System.out.println("error");
			} else {
				op = opid;
				tklst = args;
			}
		}
		
		public Object execute() {
			Map<String, Object> context = new HashMap<String, Object>();
			return execute(context);
		}
		/**
		 * 对上下文求值: 符号从上下文取值, 赋值写回上下文
		 * @param context 上下文
		 * @return 表达式的值
		 */
		@SuppressWarnings("unchecked")
		public Object execute(Map<String, Object> context) {
			switch (op) {
			case ExpOP_Const:
				return value(tklst[0], context);
			case ExpOP_XB: {
				Object base = value(tklst[0], context);
				Object idx = value(tklst[1], context);
				if (base instanceof Map) {
					return ((Map<Object, Object>) base).get(idx);
				} else if (base instanceof List) {
					return ((List<Object>) base).get((int) DataUtil.getLongValue(idx));
				}
				return Array.get(base, (int) DataUtil.getLongValue(idx));
			}
			case ExpOP_Call: {
				Object[] argv = new Object[tklst.length - 1];
				for (int i = 1; i < tklst.length; i++) {
					argv[i - 1] = value(tklst[i], context);
				}
				return ((Function<Object[], Object>) value(tklst[0], context)).apply(argv);
			}
			case ExpOP_CYFW:
				return ((Map<String, Object>) value(tklst[0], context)).get(name(tklst[1]));
			case ExpOP_Negative:
				return binary(ExpOP_Sub, 0, value(tklst[0], context));
			case ExpOP_AutoAdd:
			case ExpOP_AutoSub: {
				Object v = binary(ExpOP_AutoAdd == op ? ExpOP_Add : ExpOP_Sub, context.get(name(tklst[0])), 1);
				context.put(name(tklst[0]), v);
				return v;
			}
			case ExpOP_Not:
				return !truth(value(tklst[0], context));
			case ExpOP_BitNot:
				return binary(ExpOP_BitXOR, -1, value(tklst[0], context));
			case ExpOP_And:
				return truth(value(tklst[0], context)) && truth(value(tklst[1], context));
			case ExpOP_Or:
				return truth(value(tklst[0], context)) || truth(value(tklst[1], context));
			case ExpOP_If:
				return value(tklst[truth(value(tklst[0], context)) ? 1 : 2], context);
			case ExpOP_Give:
				context.put(name(tklst[0]), value(tklst[1], context));
				return context.get(name(tklst[0]));
			case ExpOP_Comma: {
				Object v = null;
				for (int i = 0; i < tklst.length; i++) {
					v = value(tklst[i], context);
				}
				return v;
			}
			default:
				break;
			}
			if (ExpOP_DiviGive <= op && op <= ExpOP_BitOrGive) {
				// 复合赋值: /= 至 >>= 对应 / 至 >>, &= ^= |= 对应 & ^ |
				int binop = op - (op <= ExpOP_BitRightGive ? ExpOP_DiviGive - ExpOP_Divi : ExpOP_BitAndGive - ExpOP_BitAnd);
				Object v = binary(binop, context.get(name(tklst[0])), value(tklst[1], context));
				context.put(name(tklst[0]), v);
				return v;
			}
			return binary(op, value(tklst[0], context), value(tklst[1], context));
		}

		private Object value(Object tv, Map<String, Object> context) {
			if (tv instanceof Expr) {
				return ((Expr) tv).execute(context);
			}
			return tv instanceof char[] ? context.get(name(tv)) : tv;
		}

		private String name(Object tv) {
			return tv instanceof char[] ? new String((char[]) tv) : String.valueOf(tv);
		}

		private boolean truth(Object v) {
			if (v instanceof Boolean) {
				return (Boolean) v;
			}
			return v instanceof Number ? 0 != DataUtil.getFloatValue(v) : null != v;
		}

		private int compare(Object a, Object b) {
			if (a instanceof String && b instanceof String) {
				return ((String) a).compareTo((String) b);
			} else if (a instanceof Double || b instanceof Double) {
				return Double.compare(DataUtil.getFloatValue(a), DataUtil.getFloatValue(b));
			}
			return Long.compare(DataUtil.getLongValue(a), DataUtil.getLongValue(b));
		}

		/**
		 * 双目运算: + 有字符串时连接; 有 Double 时按浮点计算; 否则按整数计算, 可容纳时为 Integer, 否则为 Long
		 */
		private Object binary(int binop, Object a, Object b) {
			switch (binop) {
			case ExpOP_Big: return compare(a, b) > 0;
			case ExpOP_BigAndEqual: return compare(a, b) >= 0;
			case ExpOP_Less: return compare(a, b) < 0;
			case ExpOP_LessAndEqual: return compare(a, b) <= 0;
			case ExpOP_Equal:
			case ExpOP_NotEqual:
				boolean eq = a instanceof Number && b instanceof Number ? 0 == compare(a, b) : Objects.equals(a, b);
				return ExpOP_Equal == binop ? eq : !eq;
			default: break;
			}
			if (ExpOP_Add == binop && (a instanceof String || b instanceof String)) {
				return String.valueOf(a) + String.valueOf(b);
			}
			if (binop <= ExpOP_Sub && (a instanceof Double || b instanceof Double)) {
				double x = DataUtil.getFloatValue(a), y = DataUtil.getFloatValue(b);
				switch (binop) {
				case ExpOP_Divi: return x / y;
				case ExpOP_Multi: return x * y;
				case ExpOP_Mod: return x % y;
				case ExpOP_Add: return x + y;
				default: return x - y;
				}
			}
			long x = DataUtil.getLongValue(a), y = DataUtil.getLongValue(b), r;
			switch (binop) {
			case ExpOP_Divi: r = x / y; break;
			case ExpOP_Multi: r = x * y; break;
			case ExpOP_Mod: r = x % y; break;
			case ExpOP_Add: r = x + y; break;
			case ExpOP_Sub: r = x - y; break;
			case ExpOP_BitLeft: r = x << y; break;
			case ExpOP_BitRight: r = x >> y; break;
			case ExpOP_BitAnd: r = x & y; break;
			case ExpOP_BitXOR: r = x ^ y; break;
			default: r = x | y; break;
			}
			return (int) r == r ? (Object) (int) r : (Object) r;
		}
		
		private StringBuilder toString(StringBuilder sb) {
			if (null == sb) {
				sb = new StringBuilder();
			}				
			sb.append("( ").append(exprdef[op][EXPFIELD_operator]);
			for (int i = 0; i < tklst.length; i++) {
				sb.append(' ');
				
				Object tv = tklst[i];
				if (tv instanceof Expr) {
					((Expr) tv).toString(sb);
				} else {
					if (tv instanceof char[]) {
						sb.append(new String((char[])tv));
					} else {
						sb.append(String.valueOf(tv));
					}
				}
			}
			sb.append(" )");
			return sb;
		}
		@Override
		public String toString() {
			return toString(null).toString();
		}
	}
	public class ExprPaser {
		int next;
		Stack<Integer> opsk;
		List<ExprToken> tklst;
		ExprPaser() {
			next = 0;
			opsk = new Stack<Integer>();
			tklst = new ArrayList<ExprToken>(3);
		}
		void addToken(int tktype, Token tk) {
			if (!tk.isOK()) {
				return;
			} else if (ExpTokenType_operator == tktype){
				addOp(tk);
			} else {
				ExprToken etk = new ExprToken(tktype, tk);
				tklst.add(etk);
			}
		}
		void addOp(Token tk) {
			int newop = 0;
			int lastop = 0;
			newop = (int) tk.value;
			
			if (0 < newop && newop < exprdef.length) {
				int newpriority = 0;
				int curpriority = 0;
				if (0 == opsk.size()) {
					opsk.push(tklst.size());
					tklst.add(new ExprToken(ExpTokenType_operator, tk));
				} else {
					lastop = (int) tklst.get(opsk.peek()).val.value;
					if (ExpTokenType_operator != tklst.get(opsk.peek()).type) {
						System.out.println("error");
						return;
					}
					newpriority = (int) exprdef[newop][EXPFIELD_priority];
					curpriority = (int) exprdef[lastop][EXPFIELD_priority];
					if ((newpriority < curpriority) 
							|| (newpriority == curpriority && 'R' == priorityDirA[newpriority])) {
						opsk.push(tklst.size());
						tklst.add(new ExprToken(ExpTokenType_operator, tk));
					} else {
						combine();
						addOp(tk);
					}
				}
			} else {
				System.out.println("error");
			}
		}
		void combine() {
			int no = opsk.pop();
			ExprToken etk = tklst.get(no);
			if (ExpTokenType_operator != etk.type) {
				System.out.println("error");
				return;
			} else {
				int op = (int)etk.val.value;
				try {
					Method mth = (Method) exprdef[op][EXPFIELD_func];
					mth.invoke(this, no);
				} catch (Exception e) {
					System.out.println(exprdef[op][EXPFIELD_func]);
					e.printStackTrace();
				}
			}
		}
		public StringBuilder toString(StringBuilder sb) {
			if (null == sb) {
				sb = new StringBuilder();
			}
			int tp = 0;
			Object tv = null;
			
			sb.append("( ");
			for (int i = 0; i < tklst.size(); i++) {
				sb.append(' ');
				
				tp = tklst.get(i).type;
				tv = tklst.get(i).val.value;
				if (ExpTokenType_expression == tp || tv instanceof Expr) {
					sb.append(((Expr)tv).toString());
				} else if (ExpTokenType_operator == tp) {
					sb.append(exprdef[(int) tv][EXPFIELD_operator]);
				} else {
					sb.append(String.valueOf(tklst.get(i).val.value));
				}
				sb.append(' ');
			}
			sb.append(" )");
			return sb;
		}
		//双目、左、
		public void AddSubMultiDivi(int opno) {
			int[] validtype = new int[] {
					ExpTokenType_expression,
					ExpTokenType_symbol,
					ExpTokenType_number,
					ExpTokenType_float,
					ExpTokenType_string,
					};
			operator2(opno, validtype, validtype);
		}
		//双目、右、
		public void Give(int opno) {
			int[] validtype1 = new int[] {
					ExpTokenType_symbol,
					};
			int[] validtype2 = new int[] {
					ExpTokenType_expression,
					ExpTokenType_symbol,
					ExpTokenType_number,
					ExpTokenType_float,
					ExpTokenType_string,
					};
			operator2(opno, validtype1, validtype2);
		}
		//双目、左、
		public void Comp(int opno) {
			int[] validtype = new int[] {
					ExpTokenType_expression,
					ExpTokenType_symbol,
					ExpTokenType_number,
					ExpTokenType_float,
					ExpTokenType_string,
					};
			operator2(opno, validtype, validtype);
		}
		//双目、左、
		public void Element1(int opno) {
			int[] validtype1 = new int[] {
					ExpTokenType_expression,
					ExpTokenType_symbol,
					};
			int[] validtype2 = new int[] {
					ExpTokenType_expression,
					ExpTokenType_symbol,
					ExpTokenType_number,
					ExpTokenType_string,
					};
			operator2(opno, validtype1, validtype2);
		}
		//双目、左、
		public void Element2(int opno) {
			int[] validtype1 = new int[] {
					ExpTokenType_expression,
					ExpTokenType_symbol,
					};
			int[] validtype2 = new int[] {
					ExpTokenType_expression,
					ExpTokenType_symbol,
					ExpTokenType_number,
					};
			operator2(opno, validtype1, validtype2);
		}
		//单目、右 negative负
		public void Negative(int opno) {
			int[] validtype = new int[] {
					ExpTokenType_expression,
					ExpTokenType_symbol,
					ExpTokenType_number,
					ExpTokenType_float,
					};
			operator1(opno, 'L', validtype);
		}
		//双目、右、
		public void Comma(int opno) {
			if (1 > opno 
					|| opno >= tklst.size() - 1
					|| tklst.size() - opno < 2) {
				System.out.println("error");
				return;
			}
			int num = tklst.size() - opno;
			ExprToken optk = null;
			ExprToken exptk = null;
			Object[] vA = new Object[num];
			for (int i = opno - 1, j = 0; i < tklst.size(); i++) {
				exptk = tklst.get(i);
				if (i == opno) {
					optk = exptk;
					if (ExpTokenType_operator != optk.type) {
						System.out.println("error");
						return;
					}
				} else {
					if (ExpTokenType_operator == exptk.type) {
						System.out.println("error");
						return;
					}
					vA[j++] = exptk.val.value;
				}
			}
			if (null == exptk || null == optk) {
				System.out.println("error");
				return;
			}
			Expr newexp = new Expr((int)(optk.val.value), vA);
			Token tk = new Token(tklst.get(opno - 1).val.begin);
			tk.end = exptk.val.end;
			tk.next = exptk.val.next;
			tk.value = newexp;
			for (int i = tklst.size() - 1; i >= opno - 1; i--) {
				tklst.remove(i);
			}
			tklst.add(new ExprToken(ExpTokenType_expression, tk));
		}

		boolean inType(int type, int[] typeA) {
			for (int i = 0; i < typeA.length; i++) {
				if (type == typeA[i]) {
					return true;
				}
			}
			return false;
		}
		
		void operator1(int opno, char dir, int[] datype) {
			ExprToken optk = tklst.get(opno);
			ExprToken datk = tklst.get(opno + ('L' == dir ? 1 : -1));
			if (ExpTokenType_operator == optk.type
					&& inType(datk.type, datype)) {
				;
			} else {
				System.out.println("error");
				return;
			}
			Expr newexp = new Expr((int)(optk.val.value), datk.val.value);
			for (int i = 0, p = ('L' == dir ? opno + 1 : opno); i < 2; i++) {
				tklst.remove(p--);
			}
			Token tk = new Token(optk.val.begin);
			tk.end = datk.val.end;
			tk.next = datk.val.next;
			tk.value = newexp;
			tklst.add(new ExprToken(ExpTokenType_expression, tk));
		}
		
		void operator2(int opno, int[] leftype, int[] rightype) {
			if (1 > opno 
					|| opno >= tklst.size() - 1) {
				System.out.println("error");
				return;
			}
			ExprToken ltk = tklst.get(opno - 1);
			ExprToken optk = tklst.get(opno);
			ExprToken rtk = tklst.get(opno + 1);
			if (ExpTokenType_operator == optk.type
					&& inType(ltk.type, leftype) 
					&& inType(rtk.type, rightype)) {
				;
			} else {
				System.out.println("error");
				return;
			}
			Expr newexp = new Expr((int)(optk.val.value), ltk.val.value, rtk.val.value);
			for (int i = opno + 1; i >= opno - 1; i--) {
				tklst.remove(i);
			}
			Token tk = new Token(ltk.val.begin);
			tk.end = rtk.val.end;
			tk.next = rtk.val.next;
			tk.value = newexp;
			tklst.add(new ExprToken(ExpTokenType_expression, tk));
		}
		
		public void If(int opno) {
			if (1 > opno 
					|| opno >= tklst.size() - 1) {
				System.out.println("error");
				return;
			}
			ExprToken tk1 = tklst.get(opno - 1);
			ExprToken optk = tklst.get(opno);
			ExprToken tk2 = tklst.get(opno + 1);
			ExprToken tk3 = tklst.get(opno + 2);
			if (ExpTokenType_operator == optk.type
					&& ExpTokenType_operator != tk1.type 
					&& ExpTokenType_operator != tk2.type
					&& ExpTokenType_operator != tk3.type) {
				;
			} else {
				System.out.println("error");
				return;
			}
			Expr newexp = new Expr((int)(optk.val.value), tk1.val.value, tk2.val.value, tk3.val.value);
			for (int i = opno + 2; i >= opno - 1; i--) {
				tklst.remove(i);
			}
			Token tk = new Token(tk1.val.begin);
			tk.end = tk3.val.end;
			tk.next = tk3.val.next;
			tk.value = newexp;
			tklst.add(new ExprToken(ExpTokenType_expression, tk));
		}
		//双目、左 ( 函数调用 call
		public void Func(int opno) {
			if (1 > opno 
					|| opno > tklst.size() - 1) {
				System.out.println("error");
				return;
			}
			ExprToken func = tklst.get(opno - 1);
			ExprToken optk = tklst.get(opno);
			if (ExpTokenType_operator == optk.type
					&& (ExpTokenType_symbol == func.type || ExpTokenType_expression == func.type)) {
				;
			} else {
				System.out.println("error");
				return;
			}
			int num = tklst.size() - opno;
			Object[] argv = new Object[num];
			for (int i = 1;i < argv.length; i++) {
				argv[i] = tklst.get(opno + i).val.value;
			}
			argv[0] = func.val.value;
			Expr newexp = new Expr((int)(optk.val.value), argv);
			Token tk = new Token(func.val.begin);
			tk.end = tklst.get(tklst.size() - 1).val.end;
			tk.next = tklst.get(tklst.size() - 1).val.next;
			tk.value = newexp;
			for (int i = tklst.size() - 1; i >= opno - 1; i--) {
				tklst.remove(i);
			}
			tklst.add(new ExprToken(ExpTokenType_expression, tk));
		}
	
		public Expr toExpr() {
			while (opsk.size() > 0) {
				combine();
			}
			if (1 == tklst.size()) {
				ExprToken etk = tklst.get(0);
				if (ExpTokenType_expression == etk.type) {
					return (Expr)(etk.val.value);
				} else if (ExpTokenType_operator != etk.type) {
					return new Expr(ExpOP_Const, etk.val.value);
				}
			}
			
			System.out.println("error");
			return null;
		}
	}
	
	class Token {
		int next; //-1 = error
		Object value;
		int begin;
		int end;
		String msg;
		Token(int pos) {
			init(pos, null);
		}
		Token(int pos, String m) {
			init(pos, m);
		}
		void init(int pos, String m) {
			next = -1;
			value = null;
			begin = pos;
			end = 0;
			msg = m;
		}
		public boolean isOK() {
			return next >= 0;
		}
	}
	
	private static boolean isHit(char ch, String[] scopeA) {
		return hitTest(ch, scopeA) > 0;
	}
	private static int hitTest(char ch, String[] scopeA) {
		for (int j = 0; j < scopeA.length; j++) {
			String scope = scopeA[j];
			char type = scope.charAt(0);
			if ('\0' == type) {
				int i = scope.indexOf(ch, 1);
				return i >= 1 ? i : 0;
			}
	
			for (int i = 1; i < scope.length(); i += 2) {
				if (ch < scope.charAt(i)) { break; }
				if (ch <= scope.charAt(i + 1)) {
					return i;
				}
			}
		}
		return 0;
	}
	private static Token readScope(char[] sour, int pos, String[] scopeA, boolean in) {
		Token ret = _only.new Token(pos);
		int i = pos;
		for (; i < sour.length; i++) {
			char ch = sour[i];
			boolean valid = isHit(ch, scopeA);
			if (!in) {
				valid = !valid;
			}
			if (!valid) { break; }
		}
		if (i > pos) {
			char[] dest = new char[i - pos];
			System.arraycopy(sour, pos, dest, 0, dest.length);
			ret.value = dest;
			ret.end = i;
			ret.next = i;
	    }
		return ret;
	}

	private final static ExprUtil _only = new ExprUtil();
	private ExprUtil() {}

	static {
		init();
	}
	
	private final static String AlphanumericA = new String(new char[] {
	  '\u0001', '0', '9', 'A', 'Z', 'a', 'z', 
	}); //数字和字母
	private static Token readSymbol(char[] sour, int pos) {
		String[] def = {AlphanumericA};
		return readScope(sour, pos, def, true);
	}
	// 将 exprdef 中的处理函数名替换为 ExprPaser 的对应方法
	private static void init() {
		Method[] mA = null;
		try {
			mA = ExprPaser.class.getMethods();
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		int len = mA.length;
		for (int i = 1; i < exprdef.length; i++) {
			exprdef[i][EXPFIELD_opid] = i;
			for (int j = 0; j < len; j++) {
				if (mA[j].getName().equals(exprdef[i][EXPFIELD_func])) {
					exprdef[i][EXPFIELD_func] = mA[j];
				}
			}
		}
	}
	
	private final static String numericA = new String(new char[] {
	  '\u0001', '.', '.', '0', '9', 
	}); //数字
	private final static String spaceA = new String(new char[] {
	  '\0', '\t', '\n', '\r', ' ',
	});
	private static int readSpace(char[] sour, int pos) {
		String[] def = {spaceA};
		for (int i = pos; i < sour.length; i++) {
			char ch = sour[i];
			if (isHit(ch, def)) {
				continue;
			}
			return i;
		}
		return sour.length;
	}
	
	private static Token readString(char[] sour, int pos) {
		Token ret = _only.new Token(pos);
		if ('"' == sour[pos] || '\'' == sour[pos]) {
			char prefix = sour[pos];
			for (int i = pos + 1; i < sour.length; i++) {
				char ch = sour[i];
				if (prefix == ch) {
					ret.value = new String(sour, pos + 1, i - pos - 1);
					ret.end = i;
					ret.next = i + 1;
					return ret;
				} else if ('\\' == ch) {
					i++;
				}
			}
		}
		return ret;
	}
	private static Token readNumber(char[] sour, int pos, boolean scientific) {
		boolean sign = '-' == sour[pos] || '+' == sour[pos];
		String[] def = {numericA};
		Token err = _only.new Token(pos);
		Token token = readScope(sour, pos + (sign ? 1 : 0), def, true);
		if (token.isOK()) {
			if (sign) {
				token.begin = pos;
			}
			if (!scientific
					&& token.next < sour.length
					&& ('E' == sour[token.next] || 'e' == sour[token.next])
					) {
				Token etk = null;
				if (token.next + 1 < sour.length
						&& (etk = readNumber(sour, token.next + 1, true)).isOK()) {
					token.next = etk.next;
					token.end = etk.end;
					char[] dest = new char[token.end - token.begin];
					System.arraycopy(sour, token.begin, dest, 0, dest.length);
					token.value = dest;
				} else {
					err.msg = null == etk ? "Invalid or unexpected token" : 
								null == etk.msg ? "Invalid or unexpected token" : etk.msg;
					return err;
				}
			}
			String svalue = null;
			boolean isFloat = false;
			try {
				svalue = new String((char[])token.value);
				isFloat = svalue.indexOf('.') >= 0 
						|| svalue.indexOf('e') >= 0
						|| svalue.indexOf('E') >= 0;
				if (isFloat) {
					if (scientific) {
						err.msg = "Unexpected number";
						return err;
					}
					token.value = Double.valueOf(svalue);
				} else {
					token.value = Integer.valueOf(svalue);
				}
			} catch (Exception e) {
				token.next = -1;
			}
		}
		return token;
	}
	
	public static Expr compileExpression(String expr) {
		return compileExpression(expr.toCharArray(), 0, null).toExpr();
	}
	
	private static ExprPaser compileExpression(char[] exprstr, int pos, String exitype) {
		int i = 0, j = 0, last = 0;
		ExprPaser cur = _only.new ExprPaser();
		List<Token> lst = new ArrayList<Token>();
		Token tk = null;
		
		i = readSpace(exprstr, pos);
		for (; i < exprstr.length; ) {
			if (null != exitype && exitype.indexOf(exprstr[i]) >= 0) {
				if ((last = cur.tklst.size() - 1) >= 0) {
					cur.tklst.get(last).val.next = i + 1;
				}
				cur.next = i + 1;
				break;
			}

			if (readOperator(exprstr, i, cur, lst) > 0) {
				for (j = 0; j < lst.size(); j++) {
					tk = lst.get(j);
					if (tk.value instanceof Expr) {
						cur.addToken(ExpTokenType_expression, tk);
					} else {
						cur.addToken(ExpTokenType_operator, tk);
					}
				}
				lst.clear();
				i = tk.next;
			} else if ((tk = readNumber(exprstr, i, false)).isOK()) {
				cur.addToken(ExpTokenType_number, tk);
				i = tk.next;
			} else if ((tk = readString(exprstr, i)).isOK()) {
				cur.addToken(ExpTokenType_string, tk);
				i = tk.next;
			} else if (!(tk = readSymbol(exprstr, i)).isOK()) {
				System.out.println("rule no match");
				cur.tklst.clear(); // 无法识别的内容, 不以已读的部分作为结果
				cur.opsk.clear();
				cur.next = i;
				return cur;
			} else {
				cur.addToken(ExpTokenType_symbol, tk);
				i = tk.next;
			}
			i = readSpace(exprstr, i);
		}
		return cur;
	}

	private static int readOperator(char[] sour, int pos, ExprPaser cur, List<Token> lst) {
		Token opt = _only.new Token(pos);
		
		switch(sour[pos]) {
		case '*':
			if (pos + 1 < sour.length && '=' == sour[pos + 1]) {
				opt.next = opt.end = pos + 2;
				opt.value = ExpOP_MultiGive;
			} else {
				opt.next = opt.end = pos + 1;
				opt.value = ExpOP_Multi;
			}
			break;
		case '/':
			if (pos + 1 < sour.length && '=' == sour[pos + 1]) {
				opt.next = opt.end = pos + 2;
				opt.value = ExpOP_DiviGive;
			} else {
				opt.next = opt.end = pos + 1;
				opt.value = ExpOP_Divi;
			}
			break;
		case '%':
			if (pos + 1 < sour.length && '=' == sour[pos + 1]) {
				opt.next = opt.end = pos + 2;
				opt.value = ExpOP_ModGive;
			} else {
				opt.next = opt.end = pos + 1;
				opt.value = ExpOP_Mod;
			}
			break;
		case '(':
			//call, exp, cast, while, 
			if (pos + 1 >= sour.length) {
				break; // 结尾的 ( 没有内容
			}
			switch(sour[pos + 1]) {
			case '=':
				opt.next = opt.end = pos + 2;
				opt.value = ExpOP_While;
				break;
			case '>':
				opt.next = opt.end = pos + 2;
				opt.value = ExpOP_Continue;
				break;
			case '<':
				opt.next = opt.end = pos + 2;
				opt.value = ExpOP_Break;
				break;
			default:
				int num = cur.tklst.size();
				opt.next = opt.end = pos + 1;
				opt.value = 
						(num > 0 
						&& ExpTokenType_symbol == cur.tklst.get(num - 1).type) ? 
								ExpOP_Call : ExpOP_Exp;
			}
			
			if (ExpOP_Call == (int)opt.value) {
				lst.add(opt);
				ExprPaser childexp = compileExpression(sour, opt.next, ",)");
				while (childexp.tklst.size() > 0) {
					int last = childexp.tklst.size() - 1;
					opt = _only.new Token(childexp.tklst.get(0).val.begin);
					opt.end = childexp.tklst.get(last).val.end;
					opt.next = childexp.tklst.get(last).val.next;
					opt.value = childexp.toExpr();
					if (null == opt.value) {
						lst.clear();
						return 0;
					}
					lst.add(opt);
					if (')' == sour[opt.next - 1]) {
						break; // 最后一个参数, 调用之后的内容不属于参数
					}
					childexp = compileExpression(sour, opt.next, ",)");
				}
				if (1 == lst.size()) {
					opt.next = childexp.next;
				}
				return lst.size();
			} else {
				ExprPaser childexp = compileExpression(sour, opt.next, ")");
				if (1 == childexp.tklst.size()
						&& ExpTokenType_symbol == childexp.tklst.get(0).type) {
					opt.value = ExpOP_QZZH;//强制转换
				}
				int last = childexp.tklst.size() - 1;
				if (0 > last) {
					return 0; // 空的 ()
				}
				opt.end = childexp.tklst.get(last).val.end;
				opt.next = childexp.tklst.get(last).val.next;
				opt.value = childexp.toExpr();
				if (null == opt.value) {
					return 0;
				}
			}
			break;
		case '[':
			opt.value = ExpOP_XB;
			opt.next = opt.end = pos + 1;
			lst.add(opt);
			ExprPaser childexp = compileExpression(sour, opt.next, "]");
			int last = childexp.tklst.size() - 1;
			if (0 > last) {
				lst.clear();
				return 0; // 空的 []
			}
			opt = _only.new Token(childexp.tklst.get(0).val.begin);
			opt.end = childexp.tklst.get(last).val.end;
			opt.next = childexp.tklst.get(last).val.next;
			opt.value = childexp.toExpr();
			if (null == opt.value) {
				lst.clear();
				return 0;
			}
			lst.add(opt);
			return 2;
		case '?':
			opt.next = opt.end = pos + 1;
			opt.value = ExpOP_If;
			lst.add(opt);
			childexp = compileExpression(sour, opt.next, ":");
			last = childexp.tklst.size() - 1;
			if (0 > last) {
				lst.clear();
				return 0; // 空的 ?:
			}
			opt = _only.new Token(childexp.tklst.get(0).val.begin);
			opt.end = childexp.tklst.get(last).val.end;
			opt.next = childexp.tklst.get(last).val.next;
			opt.value = childexp.toExpr();
			if (null == opt.value) {
				lst.clear();
				return 0;
			}
			lst.add(opt);
			return 2;
		case ',':
			opt.next = opt.end = pos + 1;
			opt.value = ExpOP_Comma;
			lst.add(opt);
			childexp = compileExpression(sour, opt.next, ",");
			while (childexp.tklst.size() > 0) {
				last = childexp.tklst.size() - 1;
				opt = _only.new Token(childexp.tklst.get(0).val.begin);
				opt.end = childexp.tklst.get(last).val.end;
				opt.next = childexp.tklst.get(last).val.next;
				opt.value = childexp.toExpr();
				if (null == opt.value) {
					lst.clear();
					return 0;
				}
				lst.add(opt);
				childexp = compileExpression(sour, opt.next, ",");
			}
			return lst.size();
		case '+':
			if (pos + 1 < sour.length && '+' == sour[pos + 1]) {
				opt.next = opt.end = pos + 2;
				opt.value = ExpOP_AutoAdd;
			} else if (pos + 1 < sour.length && '=' == sour[pos + 1]) {
				opt.next = opt.end = pos + 2;
				opt.value = ExpOP_AddGive;
			} else {
				opt.next = opt.end = pos + 1;
				opt.value = ExpOP_Add;
			}
			break;
		case '-':
			if (pos + 1 < sour.length && '-' == sour[pos + 1]) {
				opt.next = opt.end = pos + 2;
				opt.value = ExpOP_AutoSub;
			} else if (pos + 1 < sour.length && '=' == sour[pos + 1]) {
				opt.next = opt.end = pos + 2;
				opt.value = ExpOP_SubGive;
			} else {
				opt.next = opt.end = pos + 1;
				opt.value = (cur.tklst.size() > 0
						&& ExpTokenType_operator != cur.tklst.get(cur.tklst.size() - 1).type) 
						? ExpOP_Sub : ExpOP_Negative;
			}
			break;
		case '.':
			opt.next = opt.end = pos + 1;
			opt.value = ExpOP_CYFW;
			break;
		case '&':
			if (pos + 1 < sour.length && '&' == sour[pos + 1]) {
				opt.next = opt.end = pos + 2;
				opt.value = ExpOP_And;
			} else if (pos + 1 < sour.length && '=' == sour[pos + 1]) {
				opt.next = opt.end = pos + 2;
				opt.value = ExpOP_BitAndGive;
			} else {
				opt.next = opt.end = pos + 1;
				opt.value = ExpOP_BitAnd;
			}
			break;
		case '|':
			if (pos + 1 < sour.length && '=' == sour[pos + 1]) {
				opt.next = opt.end = pos + 2;
				opt.value = ExpOP_BitOrGive;
			} else if (pos + 1 < sour.length && '|' == sour[pos + 1]) {
				opt.next = opt.end = pos + 2;
				opt.value = ExpOP_Or;
			} else {
				opt.next = opt.end = pos + 1;
				opt.value = ExpOP_BitOr;
			}
			break;
		case '!':
			if (pos + 1 < sour.length && '=' == sour[pos + 1]) {
				opt.next = opt.end = pos + 2;
				opt.value = ExpOP_NotEqual;
			} else {
				opt.next = opt.end = pos + 1;
				opt.value = ExpOP_Not;
			}
			break;
		case '=':
			if (pos + 1 < sour.length && '=' == sour[pos + 1]) {
				opt.next = opt.end = pos + 2;
				opt.value = ExpOP_Equal;
			}
			break;
		case '^':
			if (pos + 1 < sour.length && '=' == sour[pos + 1]) {
				opt.next = opt.end = pos + 2;
				opt.value = ExpOP_BitXORGive;
			} else {
				opt.next = opt.end = pos + 1;
				opt.value = ExpOP_BitXOR;
			}
			break;
		case '~':
			opt.next = opt.end = pos + 1;
			opt.value = ExpOP_BitNot;
			break;
		case ':':
			if (pos + 1 < sour.length && '=' == sour[pos + 1]) {
				opt.next = opt.end = pos + 2;
				opt.value = ExpOP_Give;
			}
			break;
		case '>':
			if (pos + 1 < sour.length && '>' == sour[pos + 1]) {
				if (pos + 2 < sour.length && '=' == sour[pos + 2]) {
					opt.next = opt.end = pos + 3;
					opt.value = ExpOP_BitRightGive;
				} else {
					opt.next = opt.end = pos + 2;
					opt.value = ExpOP_BitRight;
				}
			} else {
				if (pos + 1 < sour.length && '=' == sour[pos + 1]) {
					opt.next = opt.end = pos + 2;
					opt.value = ExpOP_BigAndEqual;
				} else {
					opt.next = opt.end = pos + 1;
					opt.value = ExpOP_Big;
				}
			}
			break;
		case '<':
			if (pos + 1 < sour.length && '<' == sour[pos + 1]) {
				if (pos + 2 < sour.length && '=' == sour[pos + 2]) {
					opt.next = opt.end = pos + 3;
					opt.value = ExpOP_BitLeftGive;
				} else {
					opt.next = opt.end = pos + 2;
					opt.value = ExpOP_BitLeft;
				}
			} else {
				if (pos + 1 < sour.length && '=' == sour[pos + 1]) {
					opt.next = opt.end = pos + 2;
					opt.value = ExpOP_LessAndEqual;
				} else {
					opt.next = opt.end = pos + 1;
					opt.value = ExpOP_Less;
				}
			}
			break;
		default:
			break;
		}
		if (opt.isOK()) {
			lst.add(opt);
			return 1;
		} else {
			return 0;
		}
	}

	
	private boolean isEqualWithLen(char[] s1, int off1, char[] s2, int off2, int len) {
		if (null == s1) {
			return null == s2;
		} else if (null == s2 || s1.length < len || s2.length < len) {
			return false;
		} else {
			for (int i = 0, p1 = off1, p2 = off2; i < len; i++, p1++, p2++) {
				if (s1[p1] != s2[p2]) {
					return false;
				}
			}
			return true;
		}
	}
		
	public Object execute(char[] exprstr) {
		char[] sym = null;
		for (int i = 0, j; i < exprstr.length; i++) { 
			for (j = 0; j < exprdef.length; j++) {
				sym = (char[])exprdef[j][EXPFIELD_operator];
				if (isEqualWithLen(exprstr, i, sym, 0, sym.length)) {
					Method mth = (Method) exprdef[j][EXPFIELD_func];
					try {
					mth.invoke(this, i);
					} catch (Exception e) {
						e.printStackTrace();
						return null;
					}
				}
			}
		}
		return null;
	}
}
