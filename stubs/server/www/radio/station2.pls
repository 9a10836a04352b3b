[playlist]
File1=http://localhost:8765/radio/stream2
Title1=Valvoria School Radio
Length1=-1
NumberOfEntries=1
Version=2
