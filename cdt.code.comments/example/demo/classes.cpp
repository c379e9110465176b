class Engine { public: int power; };
class Car { Engine engine; int wheels; };

struct Lock { void acquire2(); void release2(); } m_Lock;
int shared;

void update()
{
	int local, copy;
	m_Lock.acquire2();
	local = 1;
	shared = local;
	copy = local + 2;
	m_Lock.release2();
	shared += copy;
}
