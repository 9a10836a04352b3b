[playlist]
File1=http://localhost:8765/radio/stream1
Title1=Valvoria Jazz Radio
Length1=-1
NumberOfEntries=1
Version=2
