namespace Sample
{
    public partial class Calculator
    {
        public int Twice(int x)
        {
            return Add(x, x);
        }
    }

    public partial class Calculator
    {
        public int Add(int a, int b)
        {
            return a + b;
        }
    }
}
