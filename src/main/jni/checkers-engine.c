/*
 * Native English-draughts engine for uk.co.zalnovik.checkers.CheckersGridView.
 *
 * Squares 0..31: square n is on board row n/4 from the top; even rows use the odd columns and
 * odd rows the even columns, as in CheckersGridView.basicBoardIDs. Piece codes: 0 black man,
 * 1 white man, 2 black king, 3 white king, 4 empty; bit 0 of a piece code is its side. Side 0
 * (black) starts on 20..31, moves first and crowns on 0..3; side 1 (white) starts on 0..11.
 *
 * Rules: English draughts. rules 0: captures are forced and the legal-move list holds complete
 * capture chains only; rules 1: captures are optional and eng_playUserMove also takes a chain cut
 * short after any hop. A man that is crowned ends the move. A chain stops after 8 captures, the
 * most a save slot holds. eng_testGameState: 1/2 when side 1/0 to move has no move, 3 after 80
 * plies without a capture or a man moving (or when the 4000-move history is full).
 *
 * Move arrays handed to Java are int[35]: [0] from, [1] to, [2] jumps, [3] piece moved,
 * [4] piece after the move, then per jump i: [5+3i] captured square, [6+3i] landing square,
 * [7+3i] captured piece. Unused slots hold -1. Java only reads [0], [1], [2] and [5+3i].
 *
 * The computer player is an iterative-deepening alpha-beta search run on an explicit stack, so
 * eng_generateAIMove_Continue can stop after a fixed number of steps and resume on the next
 * call. It searches its own copy of the position, with a hash table and the history heuristic.
 * Strength 1..23 sets the depth (2 up to 15 plies) and a node budget (23: about a second here);
 * style 0x20000 / 0x40000 plays a random move half / a quarter of the time and otherwise looks
 * one ply ahead. Equal moves are picked at random. The seed given to eng_initNewGame drives every
 * random choice. A ticket lock serialises every entry point.
 */
#include <stdlib.h>
#include <string.h>
#include <pthread.h>
#include "uk_co_zalnovik_checkers_CheckersGridView.h"

#define EMPTY    4
#define MAXCAP   8      /* jumps per move: a save slot holds 8 captured squares */
#define MAXMV    128    /* moves per position */
#define MAXPLY   64     /* search stack */
#define HMAX     4000   /* history: the save buffer holds 4000 moves */
#define DRAWPLY  80     /* 40 moves each without a capture or a man moving */
#define INF      30000
#define MATE     20000
#define SLICE    4000   /* search steps per Continue call: a few milliseconds */
#define ALEN     35
#define TTBITS   18

typedef struct {
	signed char from, to, n, pc;
	signed char cap[MAXCAP], land[MAXCAP], cpc[MAXCAP];
} Move;

/* Geometry: nb = neighbour, jp = square beyond it; directions 0 up-left, 1 up-right,
 * 2 down-left, 3 down-right ("up" is towards row 0). dst = king steps between squares,
 * pst = value of a piece on a square for its own side, zob = hash keys. */
static signed char nb[32][4], jp[32][4], dst[32][32];
static short pst[4][32];
static unsigned long long zob[4][32], zside;

/* The game as the UI sees it */
static struct {
	signed char b[32];
	int side, hm, rules, nh, un;
	Move ul[MAXMV];                 /* legal moves read by eng_getMoveData(i) */
} G;
static struct { Move m; signed char b[32]; int hm; } H[HMAX];

/* The search */
typedef struct {
	signed char b[32];
	int side, hm, depth, alpha, beta, a0, best, bi, n, i, hf, ht;
	unsigned long long key;
	Move ml[MAXMV];
	int ks[MAXMV];
	unsigned char ix[MAXMV];             /* search order */
} Frame;
enum { UPPER, LOWER, EXACT };
typedef struct { unsigned check; short score; signed char depth, flag, from, to; } Entry;
static Entry tt[1 << TTBITS];
static struct {
	Frame stk[MAXPLY];
	int sp, depth, maxdepth, done, rules, hasres;
	long nodes, soft, hard;
	int hist[32][32];
	Move res;
} S;

/* Entry points are serialised first come, first served (a ticket lock), so the UI thread gets
 * in between two Continue slices of the AI thread's loop rather than waiting for the search. */
static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t cv = PTHREAD_COND_INITIALIZER;
static unsigned long ticket, serving;

static void enter(void)
{
	pthread_mutex_lock(&mu);
	unsigned long t = ticket++;
	while (t != serving)
		pthread_cond_wait(&cv, &mu);
	pthread_mutex_unlock(&mu);
}

static void leave(void)
{
	pthread_mutex_lock(&mu);
	serving++;
	pthread_cond_broadcast(&cv);
	pthread_mutex_unlock(&mu);
}
static unsigned long long rng = 0x9E3779B97F4A7C15ULL;

static unsigned rnd(void)
{
	rng ^= rng << 13; rng ^= rng >> 7; rng ^= rng << 17;
	return (unsigned)(rng >> 32);
}

static int sqat(int r, int c)
{
	return (r < 0 || r > 7 || c < 0 || c > 7) ? -1 : r * 4 + c / 2;
}

static void geometry(void)
{
	unsigned long long z = 0x2545F4914F6CDD1DULL;
	for (int s = 0; s < 32; s++) {
		int r = s / 4, c = 2 * (s % 4) + !(r & 1);
		int edge = abs(2 * r - 7) > abs(2 * c - 7) ? abs(2 * r - 7) : abs(2 * c - 7);
		for (int d = 0; d < 4; d++) {
			int dr = d < 2 ? -1 : 1, dc = (d & 1) ? 1 : -1;
			nb[s][d] = sqat(r + dr, c + dc);
			jp[s][d] = sqat(r + 2 * dr, c + 2 * dc);
		}
		for (int t = 0; t < 32; t++) {
			int tr = t / 4, tc = 2 * (t % 4) + !(tr & 1);
			dst[s][t] = abs(r - tr) > abs(c - tc) ? abs(r - tr) : abs(c - tc);
		}
		/* men gain as they advance and guard their home row; kings like the centre */
		pst[0][s] = 100 + (r == 7 ? 6 : 3 * (7 - r));
		pst[1][s] = 100 + (r == 0 ? 6 : 3 * r);
		pst[2][s] = pst[3][s] = 150 + 4 * (3 - edge / 2);
		for (int p = 0; p < 4; p++) {
			z ^= z << 13; z ^= z >> 7; z ^= z << 17;
			zob[p][s] = z;
		}
	}
	zside = z * 0x9E3779B97F4A7C15ULL;
}

/* True when man pc on square s is crowned */
static int crowns(int pc, int s)
{
	return (pc == 0 && s < 4) || (pc == 1 && s >= 28);
}

/* ---- move generation ---- */

static void jumps(signed char *b, int s, Move *cur, Move *ml, int *cnt)
{
	int pc = cur->pc, k = cur->n, found = 0;
	int lo = pc >= 2 ? 0 : pc * 2, hi = pc >= 2 ? 4 : lo + 2;

	if (k < MAXCAP && !(k && crowns(pc, s))) {   /* crowning ends the move */
		for (int d = lo; d < hi; d++) {
			int m = nb[s][d], l = jp[s][d];
			if (l < 0 || b[l] != EMPTY || b[m] == EMPTY || (b[m] & 1) == (pc & 1))
				continue;
			found = 1;
			cur->cap[k] = m; cur->land[k] = l; cur->cpc[k] = b[m]; cur->n = k + 1;
			b[m] = EMPTY;
			jumps(b, l, cur, ml, cnt);
			b[m] = cur->cpc[k];
		}
	}
	cur->n = k;
	if (!found && k && *cnt < MAXMV) {
		ml[*cnt] = *cur;
		ml[*cnt].to = s;
		(*cnt)++;
	}
}

/* Legal moves of side: complete capture chains first, then steps. Mode 0: captures forced
 * (steps only when there is no capture); 1: captures optional (both listed); 2: captures only. */
static int gen(signed char *b, int side, Move *ml, int mode)
{
	int cnt = 0;
	Move cur;

	for (int s = 0; s < 32; s++) {
		int pc = b[s];
		if (pc == EMPTY || (pc & 1) != side)
			continue;
		int lo = pc >= 2 ? 0 : pc * 2, hi = pc >= 2 ? 4 : lo + 2, d = lo;
		while (d < hi && !(jp[s][d] >= 0 && b[jp[s][d]] == EMPTY && b[nb[s][d]] != EMPTY
				&& (b[nb[s][d]] & 1) != side))
			d++;
		if (d == hi)
			continue;                        /* no capture from here */
		cur.from = s; cur.pc = pc; cur.n = 0;
		b[s] = EMPTY;                        /* a king may pass its own start square */
		jumps(b, s, &cur, ml, &cnt);
		b[s] = pc;
	}
	if ((cnt && !mode) || mode == 2)
		return cnt;
	for (int s = 0; s < 32; s++) {
		int pc = b[s];
		if (pc == EMPTY || (pc & 1) != side)
			continue;
		int lo = pc >= 2 ? 0 : pc * 2, hi = pc >= 2 ? 4 : lo + 2;
		for (int d = lo; d < hi; d++) {
			int t = nb[s][d];
			if (t < 0 || b[t] != EMPTY || cnt >= MAXMV)
				continue;
			ml[cnt].from = s; ml[cnt].to = t; ml[cnt].n = 0; ml[cnt].pc = pc;
			cnt++;
		}
	}
	return cnt;
}

static void apply(signed char *b, const Move *m)
{
	int pc = b[m->from];
	b[m->from] = EMPTY;
	for (int i = 0; i < m->n; i++)
		b[m->cap[i]] = EMPTY;
	b[m->to] = crowns(pc, m->to) ? pc | 2 : pc;
}

/* Plies without a capture or a man moving, after m is played from b with counter hm */
static int nexthm(const signed char *b, const Move *m, int hm)
{
	return (m->n || b[m->from] < 2) ? 0 : hm + 1;
}

/* ---- game state ---- */

static int state(void)
{
	Move tmp[MAXMV];
	if (!gen(G.b, G.side, tmp, 1))
		return G.side ? 1 : 2;        /* side to move has no piece or no move */
	if (G.hm >= DRAWPLY || G.nh >= HMAX)
		return 3;
	return 0;
}

static void refresh(void)
{
	G.un = state() ? 0 : gen(G.b, G.side, G.ul, G.rules);
}

static void newgame(int rules)
{
	for (int s = 0; s < 32; s++)
		G.b[s] = s < 12 ? 1 : s >= 20 ? 0 : EMPTY;
	G.side = 0; G.hm = 0; G.nh = 0;
	G.rules = rules == 1;
	S.hasres = 0; S.done = 1;
	refresh();
}

static void play(const Move *m)
{
	H[G.nh].m = *m;
	memcpy(H[G.nh].b, G.b, 32);
	H[G.nh].hm = G.hm;
	G.nh++;
	G.hm = nexthm(G.b, m, G.hm);
	apply(G.b, m);
	G.side ^= 1;
	refresh();
}

/* Does Java move a (from, to, jumps, captures) name m, or with prefix set a chain of m cut
 * short after a[2] hops? */
static int match(const jint *a, const Move *m, int prefix)
{
	int n = a[2];
	if (a[0] != m->from || n > m->n || (n < m->n && (!prefix || n == 0)))
		return 0;
	for (int i = 0; i < n; i++)
		if (a[5 + 3 * i] != m->cap[i])
			return 0;
	return a[1] == (n == m->n ? m->to : m->land[n - 1]);
}

/* ---- evaluation (from the side to move) ---- */

static int eval(const signed char *b, int side)
{
	int s = 0, cnt[5] = {0, 0, 0, 0, 0};

	for (int q = 0; q < 32; q++) {
		int p = b[q];
		cnt[p]++;
		if (p != EMPTY)
			s += (p & 1) ? -pst[p][q] : pst[p][q];
	}
	int np = cnt[0] + cnt[1] + cnt[2] + cnt[3];
	int diff = cnt[0] + cnt[2] - cnt[1] - cnt[3];
	s += diff * (24 - np) * 100 / 48;       /* ahead: trade down */
	if (diff && np <= 12) {                 /* ahead: kings close in on the enemy */
		int king = diff > 0 ? 2 : 3, sign = diff > 0 ? -3 : 3;
		for (int q = 0; q < 32; q++) {
			if (b[q] != king)
				continue;
			int best = 8;
			for (int t = 0; t < 32; t++)
				if (b[t] != EMPTY && (b[t] & 1) != (king & 1) && dst[q][t] < best)
					best = dst[q][t];
			s += sign * best;
		}
	}
	return side ? -s : s;
}

/* ---- search ---- */

/* Search order: the hash table's move, then longer captures, then the history heuristic */
static void order(Frame *f)
{
	for (int i = 0; i < f->n; i++) {
		const Move *m = &f->ml[i];
		int k = (m->n << 26) + S.hist[(int)m->from][(int)m->to], j = i;
		if (m->from == f->hf && m->to == f->ht)
			k = 1 << 30;
		for (; j > 0 && k > f->ks[j - 1]; j--) {
			f->ks[j] = f->ks[j - 1];
			f->ix[j] = f->ix[j - 1];
		}
		f->ks[j] = k;
		f->ix[j] = i;
	}
}

static unsigned long long hash(const signed char *b, int side)
{
	unsigned long long k = side ? zside : 0;
	for (int s = 0; s < 32; s++)
		if (b[s] != EMPTY)
			k ^= zob[(int)b[s]][s];
	return k;
}

/* Mate scores are kept in the table relative to the node, not the root */
static void store(Frame *f, int v)
{
	Entry *e = &tt[f->key & ((1 << TTBITS) - 1)];
	e->check = (unsigned)(f->key >> 32);
	e->score = v > MATE - 200 ? v + S.sp : v < 200 - MATE ? v - S.sp : v;
	e->depth = f->depth;
	e->flag = v <= f->a0 ? UPPER : v >= f->beta ? LOWER : EXACT;
	e->from = f->bi >= 0 ? f->ml[f->ix[f->bi]].from : -1;
	e->to = f->bi >= 0 ? f->ml[f->ix[f->bi]].to : -1;
}

static void newiter(void)
{
	Frame *f = &S.stk[0];
	f->depth = S.depth;
	f->alpha = f->a0 = -INF; f->beta = INF; f->best = -INF; f->bi = -1; f->i = 0;
	S.sp = 0;
}

/* The root finished an iteration: keep its best move, put it first, go deeper or stop */
static void iterdone(void)
{
	Frame *f = &S.stk[0];
	unsigned char t = f->ix[f->bi];
	memmove(&f->ix[1], &f->ix[0], f->bi);
	f->ix[0] = t;
	S.res = f->ml[t];
	if (S.depth >= S.maxdepth || S.nodes >= S.soft || f->best > MATE - 100 || f->best < 100 - MATE)
		S.done = 1;
	else {
		S.depth++;
		newiter();
	}
}

/* Alpha-beta (negamax) on an explicit stack, for at most budget steps */
static void step(long budget)
{
	int ret, v;

	while (budget-- > 0 && !S.done) {
		Frame *f = &S.stk[S.sp];
		if (f->i < 0) {                       /* entering a node */
			int q = f->depth <= 0 || S.sp >= MAXPLY - 1;
			Entry *e = &tt[f->key & ((1 << TTBITS) - 1)];
			S.nodes++;
			if (f->hm >= DRAWPLY) {
				ret = 0;
				goto back;
			}
			f->hf = f->ht = -1;
			if (!q && e->check == (unsigned)(f->key >> 32)) {
				v = e->score > MATE - 200 ? e->score - S.sp : e->score < 200 - MATE ? e->score + S.sp : e->score;
				if (e->depth >= f->depth && (e->flag == EXACT || (e->flag == LOWER && v >= f->beta)
						|| (e->flag == UPPER && v <= f->alpha))) {
					ret = v;
					goto back;
				}
				f->hf = e->from; f->ht = e->to;
			}
			f->n = gen(f->b, f->side, f->ml, q ? 2 : S.rules);
			if (q && (!f->n || S.sp >= MAXPLY - 1)) {
				ret = eval(f->b, f->side);   /* quiet leaf */
				goto back;
			}
			if (!f->n) {
				ret = S.sp - MATE;           /* no move: lost */
				goto back;
			}
			if (q && S.rules) {                  /* captures optional: may stand pat */
				f->best = eval(f->b, f->side);
				if (f->best >= f->beta) {
					ret = f->best;
					goto back;
				}
				if (f->best > f->alpha)
					f->alpha = f->best;
			}
			order(f);
			f->i = 0;
		}
		if (f->i < f->n) {                    /* descend into the next move */
			Frame *c = f + 1;
			const Move *m = &f->ml[f->ix[f->i]];
			int pc = f->b[(int)m->from];
			memcpy(c->b, f->b, 32);
			c->hm = nexthm(f->b, m, f->hm);
			apply(c->b, m);
			c->key = f->key ^ zside ^ zob[pc][(int)m->from] ^ zob[(int)c->b[(int)m->to]][(int)m->to];
			for (int k = 0; k < m->n; k++)
				c->key ^= zob[(int)m->cpc[k]][(int)m->cap[k]];
			c->side = !f->side;
			c->depth = f->depth - 1;
			c->alpha = c->a0 = -f->beta; c->beta = -f->alpha;
			c->best = -INF; c->bi = -1; c->i = -1;
			S.sp++;
			continue;
		}
		ret = f->best;
		if (S.sp && f->depth > 0)
			store(f, ret);
back:
		if (S.sp == 0) {
			iterdone();
			continue;
		}
		f = &S.stk[--S.sp];
		v = -ret;
		if (v > f->best) {
			f->best = v;
			f->bi = f->i;
			if (v > f->alpha) {
				f->alpha = v;
				if (v >= f->beta) {
					const Move *m = &f->ml[f->ix[f->i]];
					S.hist[(int)m->from][(int)m->to] += f->depth > 0 ? f->depth : 1;
					f->i = f->n;
					continue;
				}
			}
		}
		f->i++;
	}
	if (!S.done && S.nodes >= S.hard) {       /* out of nodes mid-iteration */
		Frame *f = &S.stk[0];
		if (f->bi >= 0)
			S.res = f->ml[f->ix[f->bi]];     /* the first move searched was the last best */
		S.done = 1;
	}
}

static void start(int strength, int style)
{
	Frame *f = &S.stk[0];
	int s = strength < 1 ? 1 : strength > 23 ? 23 : strength;

	memset(S.hist, 0, sizeof S.hist);
	memset(tt, 0, sizeof tt);
	S.rules = G.rules; S.nodes = 0; S.done = 1; S.hasres = 0;
	memcpy(f->b, G.b, 32);
	f->side = G.side; f->hm = G.hm;
	f->key = hash(f->b, f->side);
	f->n = state() ? 0 : gen(f->b, f->side, f->ml, S.rules);
	if (!f->n)
		return;
	for (int i = 0; i < f->n; i++) {          /* shuffle: equal moves are picked at random */
		int j = rnd() % (i + 1);
		f->ix[i] = f->ix[j];
		f->ix[j] = i;
	}
	S.res = f->ml[f->ix[0]];
	S.hasres = 1;
	int r = rnd() % 100;
	if (f->n == 1 || ((style & 0x20000) && r < 50) || ((style & 0x40000) && r < 25))
		return;                                /* only move, or a handicap's random move */
	S.maxdepth = (style & 0x60000) ? 1 : s <= 3 ? s + 1 : 4 + s / 2;
	S.hard = 4000L * s * s;                   /* strength 23: 2.1M nodes, about a second */
	S.soft = S.hard / 3;                       /* no new iteration after this */
	S.depth = 1;
	S.done = 0;
	newiter();
}

/* ---- JNI ---- */

static jintArray mkarr(JNIEnv *env, const Move *m)
{
	jint a[ALEN];
	for (int i = 0; i < ALEN; i++)
		a[i] = -1;
	if (m) {
		a[0] = m->from; a[1] = m->to; a[2] = m->n; a[3] = m->pc;
		a[4] = crowns(m->pc, m->to) ? m->pc | 2 : m->pc;
		for (int i = 0; i < m->n; i++) {
			a[5 + 3 * i] = m->cap[i]; a[6 + 3 * i] = m->land[i]; a[7 + 3 * i] = m->cpc[i];
		}
	} else
		a[2] = 0;
	jintArray r = (*env)->NewIntArray(env, ALEN);
	if (r)
		(*env)->SetIntArrayRegion(env, r, 0, ALEN, a);
	return r;
}

#define FN(name) Java_uk_co_zalnovik_checkers_CheckersGridView_eng_1##name
#define LOCKED(type, expr) { type r_; enter(); r_ = (expr); leave(); return r_; }

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	geometry();
	newgame(0);
	return JNI_VERSION_1_6;
}

JNIEXPORT jboolean JNICALL FN(initNewGame)(JNIEnv *env, jobject obj, jint seed, jint rules)
{
	enter();
	rng = ((unsigned long long)(unsigned)seed << 1 | 1) * 0x9E3779B97F4A7C15ULL;
	newgame(rules);
	leave();
	return JNI_TRUE;
}

JNIEXPORT jint JNICALL FN(generateLegalMoves)(JNIEnv *env, jobject obj)
{
	enter();
	refresh();
	int n = G.un;
	leave();
	return n;
}

JNIEXPORT jintArray JNICALL FN(getMoveData)(JNIEnv *env, jobject obj, jint i)
{
	Move m;
	int ok;
	enter();
	ok = i == -1 ? S.hasres : (i >= 0 && i < G.un);
	if (ok)
		m = i == -1 ? S.res : G.ul[i];
	leave();
	return mkarr(env, ok ? &m : NULL);
}

JNIEXPORT jboolean JNICALL FN(playUserMove)(JNIEnv *env, jobject obj, jintArray arr)
{
	jint a[ALEN];
	int len = arr ? (*env)->GetArrayLength(env, arr) : 0, ok = 0;
	if (len < 3)
		return JNI_FALSE;
	(*env)->GetIntArrayRegion(env, arr, 0, len < ALEN ? len : ALEN, a);
	if (a[2] < 0 || a[2] > MAXCAP || len < 3 * a[2] + 3)
		return JNI_FALSE;
	enter();
	if (!state()) {
		Move ml[MAXMV];
		int n = gen(G.b, G.side, ml, G.rules);
		for (int i = 0; i < n && !ok; i++) {
			if (!match(a, &ml[i], G.rules))
				continue;
			Move m = ml[i];
			if (a[2] < m.n) {                     /* a chain stopped early (rules 1) */
				m.n = a[2];
				m.to = m.land[m.n - 1];
			}
			play(&m);
			ok = 1;
		}
	}
	leave();
	return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL FN(getPieceOnBoard)(JNIEnv *env, jobject obj, jint sq)
	LOCKED(jint, sq >= 0 && sq < 32 ? G.b[sq] : EMPTY)

JNIEXPORT jint JNICALL FN(getCurrentPlayer)(JNIEnv *env, jobject obj)
	LOCKED(jint, G.side)

JNIEXPORT jint JNICALL FN(testGameState)(JNIEnv *env, jobject obj)
	LOCKED(jint, state())

JNIEXPORT jint JNICALL FN(getCurrentMoveInHistory)(JNIEnv *env, jobject obj)
	LOCKED(jint, G.nh)

JNIEXPORT jintArray JNICALL FN(getMoveFromHistory)(JNIEnv *env, jobject obj, jint i)
{
	Move m;
	int ok;
	enter();
	ok = i >= 0 && i < G.nh;
	if (ok)
		m = H[i].m;
	leave();
	return mkarr(env, ok ? &m : NULL);
}

JNIEXPORT void JNICALL FN(rewindSingleMove)(JNIEnv *env, jobject obj)
{
	enter();
	if (G.nh > 0) {
		G.nh--;
		memcpy(G.b, H[G.nh].b, 32);
		G.hm = H[G.nh].hm;
		G.side ^= 1;
		refresh();
	}
	leave();
}

JNIEXPORT jboolean JNICALL FN(generateAIMove_1Start)(JNIEnv *env, jobject obj, jint strength, jint style)
{
	enter();
	start(strength, style);
	leave();
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL FN(generateAIMove_1Continue)(JNIEnv *env, jobject obj)
{
	int done;
	enter();
	if (!S.done)
		step(SLICE);
	done = S.done;
	leave();
	return done ? JNI_TRUE : JNI_FALSE;
}
