#include <stdlib.h>

struct node { struct node *next; };

int main(void)
{
	int *values = malloc(8 * sizeof(int));
	struct node *list = malloc(sizeof *list);

	list->next = malloc(sizeof *list);
	values[8] = 1;
	list = 0;
	free(values);
	return 0;
}
