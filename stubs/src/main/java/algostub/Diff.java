// Stand-in for the CVP algorithm service (算法调度): longest-common-subsequence diff for AlgoServer.
// ops(a, b) aligns two sequences (common prefix/suffix trimmed first); a run of deletions followed by insertions is
// paired into "modify" steps, the rest stay "delete" / "insert". similarity = 2 * common / (|a| + |b|).
package algostub;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

final class Diff {
    static final class Op {
        final String type;   // equal, delete, insert, modify
        final int a, b;      // index in a (-1 for insert), index in b (-1 for delete)

        Op(String type, int a, int b) {
            this.type = type;
            this.a = a;
            this.b = b;
        }
    }

    private Diff() {
    }

    static <T> List<Op> ops(List<T> a, List<T> b) {
        int pre = 0;
        while (pre < a.size() && pre < b.size() && a.get(pre).equals(b.get(pre))) {
            pre++;
        }
        int suf = 0;
        while (suf < a.size() - pre && suf < b.size() - pre && a.get(a.size() - 1 - suf).equals(b.get(b.size() - 1 - suf))) {
            suf++;
        }
        int n = a.size() - pre - suf, m = b.size() - pre - suf;
        int[][] l = new int[n + 1][m + 1];
        for (int i = n - 1; i >= 0; i--) {
            for (int j = m - 1; j >= 0; j--) {
                l[i][j] = a.get(pre + i).equals(b.get(pre + j)) ? l[i + 1][j + 1] + 1 : Math.max(l[i + 1][j], l[i][j + 1]);
            }
        }
        List<Op> raw = new ArrayList<>();
        for (int k = 0; k < pre; k++) {
            raw.add(new Op("equal", k, k));
        }
        int i = 0, j = 0;
        while (i < n || j < m) {
            if (i < n && j < m && a.get(pre + i).equals(b.get(pre + j))) {
                raw.add(new Op("equal", pre + i++, pre + j++));
            } else if (j >= m || (i < n && l[i + 1][j] >= l[i][j + 1])) {
                raw.add(new Op("delete", pre + i++, -1));
            } else {
                raw.add(new Op("insert", -1, pre + j++));
            }
        }
        for (int k = 0; k < suf; k++) {
            raw.add(new Op("equal", a.size() - suf + k, b.size() - suf + k));
        }
        return pairUp(raw);
    }

    private static List<Op> pairUp(List<Op> raw) {
        List<Op> out = new ArrayList<>();
        int k = 0;
        while (k < raw.size()) {
            if (!"delete".equals(raw.get(k).type)) {
                out.add(raw.get(k++));
                continue;
            }
            List<Op> dels = new ArrayList<>();
            List<Op> ins = new ArrayList<>();
            while (k < raw.size() && "delete".equals(raw.get(k).type)) {
                dels.add(raw.get(k++));
            }
            while (k < raw.size() && "insert".equals(raw.get(k).type)) {
                ins.add(raw.get(k++));
            }
            for (int x = 0; x < Math.max(dels.size(), ins.size()); x++) {
                if (x < dels.size() && x < ins.size()) {
                    out.add(new Op("modify", dels.get(x).a, ins.get(x).b));
                } else {
                    out.add(x < dels.size() ? dels.get(x) : ins.get(x));
                }
            }
        }
        return out;
    }

    static BigDecimal similarity(List<Op> ops, int sizeA, int sizeB) {
        if (sizeA + sizeB == 0) {
            return BigDecimal.ONE;
        }
        long equal = ops.stream().filter(o -> "equal".equals(o.type)).count();
        return BigDecimal.valueOf(2.0 * equal / (sizeA + sizeB)).setScale(4, RoundingMode.HALF_UP);
    }

    static List<Character> chars(String s) {
        List<Character> out = new ArrayList<>(s.length());
        for (char c : s.toCharArray()) {
            out.add(c);
        }
        return out;
    }
}
