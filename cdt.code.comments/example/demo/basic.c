struct point { int x; int y; };

int scale(int v, int factor)
{
	if (factor > 3)
		return v * factor;
	return v;
}

int basic(int y, struct point p, int *data, int n)
{
	int i, j, k, unused;
	int whole = 3.5;
	i = 5;
	j = i + (y * 1) + (y - 0);
	k = y;
	j = j + k / 2;
	for (i = 0; i < n; i++) {
		k = y * 4;
		data[i] = k + p.x + p.x;
	}
	return scale(j, 4) + whole;
}
