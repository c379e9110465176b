int a[100], b[100];
int f(int x);

void loops(int *out)
{
	int i, s = 1;
	for (i = 0; i < 100; i++) {
		a[i] = b[i];
	}
	for (i = 0; i < 100; i++) {
		a[i] += a[i+1];
	}
	for (i = 0; i < 100; i++) {
		s *= a[i];
	}
	for (i = 0; i < 100; i++) {
		a[i] = i; b[i] = a[i];
	}
	for (i = 0; i < 100; i++) {
		if (i < 3) a[i] = 0; else a[i] = b[i];
	}
	for (i = 0; i < 100; i++) {
		if (a[i] == 0) break; b[i] = a[i];
	}
	*out = s;
}
