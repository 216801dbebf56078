package r;

/**
 * Local classes that use a variable of their method.
 */
class Captures {
	int run(final int x) {
		class Cell {
			int n;

			Cell(int n) {
				this.n = n;
			}

			Cell() {
				this(1);
			}

			Cell next() {
				return new Cell(n + x);
			}

			int peek() {
				return new Peek().get();
			}

			class Peek {
				int get() {
					return n + x;
				}
			}
		}
		return new Cell().next().peek();
	}
}
